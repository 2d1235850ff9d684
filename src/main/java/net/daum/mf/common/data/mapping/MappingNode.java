package net.daum.mf.common.data.mapping;

/**
 * 데이터 매핑 노드의 기본 클래스. 클래스 멤버 이름, 데이터 이름(JSON key, XML 태그)과 매핑할 클래스를 가진다.
 */
public abstract class MappingNode {
    /**
     * 클래스 멤버 이름.
     */
    protected String name;

    /**
     * 데이터에서의 이름.
     */
    protected String dataName;

    /**
     * 매핑할 클래스. 값 노드는 null.
     */
    protected Class<?> cls;

    public MappingNode(String name, String dataName, Class<?> cls) {
        this.name = name;
        this.dataName = dataName;
        this.cls = cls;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataName() {
        return dataName;
    }

    public void setDataName(String dataName) {
        this.dataName = dataName;
    }

    public Class<?> getCls() {
        return cls;
    }

    /**
     * 노드 정보를 주어진 들여쓰기로 시작하는 문자열로 만든다.
     */
    public abstract String toString(String tap);
}
