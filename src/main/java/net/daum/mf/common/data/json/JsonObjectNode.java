/*
 * Plain data holder whose three fields are set and read through bean accessors, with no checks.
 */
package net.daum.mf.common.data.json;

/**
 * attribute 분기 정보: attribute 이름과 값, 그 값일 때 쓰는 매핑 노드.
 */
public class JsonObjectNode {
    private String objectName;
    private String objectValue;
    private JsonMappingNode attrNode;

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getObjectValue() {
        return objectValue;
    }

    public void setObjectValue(String objectValue) {
        this.objectValue = objectValue;
    }

    /**
     * Returns the node stored by setAttrNode; the getter and setter names differ but share the
     * attrNode field.
     */
    public JsonMappingNode getObjectNode() {
        return attrNode;
    }

    public void setAttrNode(JsonMappingNode attrNode) {
        this.attrNode = attrNode;
    }
}
