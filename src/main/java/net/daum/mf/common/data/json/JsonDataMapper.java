package net.daum.mf.common.data.json;

import java.io.StringReader;

/**
 * Data Mapper 클래스.
 *
 */
public class JsonDataMapper {
    /**
     * Data Mapping Node 를 지정해 주고 Data Mapper 객체를 생성한다.
     *
     * @param rootNode
     */
    public JsonDataMapper(JsonMappingNode rootNode) {
        setMappingNode(rootNode);
    }

    /**
     * string input
     * @param input
     * @param emptyUrl
     * @return
     */
    public Object parseString(String input, boolean emptyUrl) {
        // Each call builds a fresh parser on the current root node. setMappingNode therefore only
        // affects later calls.
        JsonDataMapperParser parser = new JsonDataMapperParser(rootNode);

        // emptyUrl is passed to the parser unchanged.
        Object obj = parser.parseWithJsonReader(new StringReader(input), emptyUrl);

        return obj;
    }

    /**
     * 문자열 형식의 url 로 부터 데이터를 읽어온다.
     *
     * @param url
     * @return
     */
    public Object parseWithUrl(String url) {
        JsonDataMapperParser parser = new JsonDataMapperParser(rootNode);

        // The second argument is passed as null.
        Object obj = parser.parseWithUrl(url, null);

        return obj;
    }

    /**
     * URL 정보를 이용해서 데이터 생성.
     *
     * @param url
     * @param linkFormat
     * @param allowEmptyJson
     * @return
     */
    public Object parseWithUrl(String url, String linkFormat, boolean allowEmptyJson) {
        JsonDataMapperParser parser = new JsonDataMapperParser(rootNode);

        // The sub-link format is passed as null.
        Object obj = parser.parseWithUrl(url, linkFormat, null, allowEmptyJson);

        return obj;
    }

    /**
     * URL 정보를 이용해서 데이터 생성.
     *
     * @param url
     *            데이터를 가져올 JSON데이터의 주소
     * @param linkFormat
     *            1차 param 에서 얻은 Object 를 가리킴
     * @param subLinkFormat
     *            2차 param 에서 만들어진 Object앞의 String 데이터를 가져오는 데 사용
     * @param allowEmptyJson
     *            데이터를 부를때 빈 데이터도 허용하기 위한 param
     * @return
     */
    public Object parseWithUrl(String url, String linkFormat, String subLinkFormat, boolean allowEmptyJson) {
        JsonDataMapperParser parser = new JsonDataMapperParser(rootNode);

        Object obj = parser.parseWithUrl(url, linkFormat, subLinkFormat, allowEmptyJson);

        return obj;
    }

    /**
     * Replaces the root node used by every later parse call.
     */
    public final void setMappingNode(JsonMappingNode rootNode) {
        this.rootNode = rootNode;
    }

    private JsonMappingNode rootNode;
}
