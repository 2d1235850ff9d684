package net.daum.mf.common.data.xml;

import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * Data Mapper 클래스.
 *
 *
 */
public class XmlDataMapper {

    /**
     * Data Mapping Node 를 지정해 주지 않고 Data Mapper 객체를 생성한다.
     */
    public XmlDataMapper() {
        setMappingNode(null);
    }

    /**
     * Data Mapping Node 를 지정해 주고 Data Mapper 객체를 생성한다.
     *
     * @param rootNode
     */
    public XmlDataMapper(XmlMappingNode rootNode) {
        setMappingNode(rootNode);
    }

    /**
     * xml string 으로 부터 데이터를 읽어온다.
     *
     * @param xmlinput
     * @return
     */
    public Object parseString(String xmlinput) {
        // Any parse failure is swallowed, and the result is then null.
        XmlPullParser parser = Xml.newPullParser();
        XmlDataMapperParser dataParser = new XmlDataMapperParser(rootNode);

        Object obj = null;

        try {
            // 스트링 인풋으로부터 읽어오기 위해서 StringReader 생성
            parser.setInput(new StringReader(xmlinput));

            obj = dataParser.parseWithPullParser(parser);
        } catch (Exception e) {

        }

        return obj;
    }


    /**
     * 문자열 형식의 url 로 부터 데이터를 읽어온다.
     *
     * @param url
     * @return
     */
    public Object parseWithUrl(String url) {

        XmlDataMapperParser parser = new XmlDataMapperParser(rootNode);

        Object obj = parser.parseWithUrl(url, null);

        return obj;
    }

    /**
     * URL 정보를 이용해서 데이터 생성.
     *
     * @param url
     * @param linkFormat
     * @return
     */
    public Object parseWithUrl(String url, String linkFormat) {

        XmlDataMapperParser parser = new XmlDataMapperParser(rootNode);

        Object obj = parser.parseWithUrl(url, linkFormat);

        return obj;
    }

    /**
     * URL 정보를 이용해서 데이터 생성.
     *
     * @param url
     *            데이터를 가져올 XML데이터의 주소
     * @param linkFormat
     *            1차 param 에서 얻은 Object 를 가리킴
     * @param subLinkFormat
     *            2차 param 에서 만들어진 Object앞의 String 데이터를 가져오는 데 사용
     * @return
     */
    public Object parseWithUrl(String url, String linkFormat, String subLinkFormat) {

        XmlDataMapperParser parser = new XmlDataMapperParser(rootNode);

        Object obj = parser.parseWithUrl(url, linkFormat, subLinkFormat);

        return obj;
    }

    /**
     * object 데이터를 xml format 으로 전환시킨다.
     *
     * @param data
     * @return
     */
    public String serialize(Object data) {

        return new XmlDataMapperSerializer(rootNode).serialize(data);
    }

    /**
     * 안전하게 Xml 포맷으로 FILE 저장을 처리한다. 임시 파일에 쓴 뒤 대상 파일로 이름을 바꾼다.
     *
     * @param data
     * @param outFile
     * @return 저장 성공 여부
     */
    public boolean serializeToFileAtomically(Object data, File outFile) {
        if (outFile.exists()) {
            if (!outFile.canWrite()) {
                return false;
            }
        }

        File tmpFile = null;

        try {
            // The temp file sits in the target's own directory, so the rename stays on one file
            // system.
            tmpFile = File.createTempFile("daum_", ".tmp", outFile.getParentFile());
        } catch (IOException e) {

            return false;
        }

        boolean closeOk = false;
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(tmpFile);
            // Encodes with the platform default charset.
            fos.write(serialize(data).getBytes());
            closeOk = true;
        } catch (IOException e) {

            closeOk = false;
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {

                closeOk = false;
            }
        }

        if (!closeOk) {

            tmpFile.delete();

            return false;
        }

        // The target only changes if the whole write and the close both succeeded.
        boolean renameOk = tmpFile.renameTo(outFile);

        if (!renameOk) {

            tmpFile.delete();

            return false;
        }

        return true;
    }

    public final void setMappingNode(XmlMappingNode rootNode) {
        this.rootNode = rootNode;
    }

    private XmlMappingNode rootNode;
}
