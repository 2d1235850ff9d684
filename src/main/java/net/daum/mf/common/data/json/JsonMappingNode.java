package net.daum.mf.common.data.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.daum.mf.common.data.mapping.MappingNode;

import org.xmlpull.v1.XmlPullParser;

/**
 * JSON Data 매핑을 위한 매핑 노드 클래스.
 *
 *
 */
public class JsonMappingNode extends MappingNode {
    /**
     * 노드 타입 정의. 사용자 정의 노드. 일반적인 노드 타입.
     */
    public static final int NODE_TYPE_CUSTOM = 1;
    @Deprecated
    public static final int NODE_TYPE_ATTRIBUTE = 2;
    public static final int NODE_TYPE_VALUE = 3;
    /**
     * Shares the value 3 with NODE_TYPE_VALUE, so element and value nodes cannot be told apart.
     */
    @Deprecated
    public static final int NODE_TYPE_ELEMENT = 3;

    /**
     * XML attribute 를 처리하기 위한 노드. attribute 정보를 추가해 주었을 경우 해당 레벨에서 사용자가 매핑한 데이터 정보와
     * attributeNodes 정보에 따라 분기된다.
     */
    protected List<JsonObjectNode> attributeNodes;

    /**
     * 하위 노드.
     */
    protected List<JsonMappingNode> subNodes;

    /**
     * 하위 노드 맵.
     */
    protected Map<String, JsonMappingNode> subNodeMap;

    /**
     * 상위 노드.
     */
    protected JsonMappingNode parent;

    /**
     * 노드 타입.
     */
    protected int type;

    /**
     * 매핑 노드를 생성한다.
     *
     * @param name
     * @param dataName
     * @param cls
     */
    public JsonMappingNode(String name, String dataName, Class<?> cls) {
        super(name, dataName, cls);

        this.type = NODE_TYPE_CUSTOM;
    }

    /**
     * 매핑 노드를 생성한다
     *
     * @param name
     * @param dataName
     * @param propertytype
     */
    public JsonMappingNode(String name, String dataName, int propertytype) {
        super(name, dataName, null);
        this.type = propertytype;
    }

    /**
     * The list and the map are created together. Callers that add nodes rely on both being
     * non-null afterwards.
     */
    private void initSubNodeMapIfNeeded() {
        if (subNodes == null) {
            subNodes = new ArrayList<JsonMappingNode>();
        }

        if (subNodeMap == null) {
            subNodeMap = new HashMap<String, JsonMappingNode>();
        }
    }

    /**
     * 하위 노드를 추가한다. return value 는 현재 Node 클래스 자신을 반환한다.
     *
     * @param mappingNode
     * @return
     */
    public JsonMappingNode addSubNode(JsonMappingNode mappingNode) {
        // Returns this, so calls can be chained.
        initSubNodeMapIfNeeded();

        // Reparents the node even if it already belongs to another node.
        mappingNode.setParent(this);

        subNodes.add(mappingNode);

        @SuppressWarnings("unused")
        JsonMappingNode oldNode = null;

        // A repeated dataName replaces the entry in the map, but both nodes stay in the list.
        oldNode = subNodeMap.get(mappingNode.getDataName());
        subNodeMap.put(mappingNode.getDataName(), mappingNode);

        // Sub nodes added after setAttributeNode are also copied into every attribute variant, so
        // the variants keep the same children.
        if (attributeNodes != null) {
            Iterator<JsonObjectNode> it = attributeNodes.iterator();

            while (it.hasNext()) {
                JsonObjectNode objNode = it.next();
                JsonMappingNode attrNode = objNode.getObjectNode();
                attrNode.getSubNodes().add(mappingNode);
                attrNode.getSubNodeMap().put(mappingNode.getDataName(), mappingNode);
            }
        }

        return this;
    }

    /**
     * ResponseXmlData 형태의 객체를 변환할 때 사용하는 Annotation 에 가장 처럼 fields 에 매핑되는 memberName
     * 으로 element field 를 이용하면 dataName을 이용해서 memberName을 알아내는 메소드
     *
     * @deprecated
     * @param dataName
     * @return
     */
    @Deprecated
    public String getElementPropertyName(String dataName) {

        JsonMappingNode tmpMappingNode = getSubNodeWithDataName(dataName);

        if (tmpMappingNode != null) {
            if (tmpMappingNode.isElementProperty()) {
                return tmpMappingNode.getName();
            }
        }

        return null;
    }

    /**
     * Returns the first attribute variant whose key attribute on the current element equals its
     * stored value. Otherwise returns this node.
     */
    JsonMappingNode getNodeWithAttributes(XmlPullParser parser) {
        if (attributeNodes != null) {
            Iterator<JsonObjectNode> it = attributeNodes.iterator();

            while (it.hasNext()) {
                JsonObjectNode node = it.next();

                String key = node.getObjectName();
                String value = node.getObjectValue();

                JsonMappingNode mappingNode = node.getObjectNode();

                String attribute = parser.getAttributeValue(null, key);

                if (value.equals(attribute)) {
                    return mappingNode;
                }
            }
        }

        return this;
    }

    /**
     * 해당 매핑노드의 하위 데이터들을 반환한다.
     *
     * @return
     */
    public Iterator<JsonMappingNode> getSubNodeIterator() {

        // Throws NullPointerException if no sub node was ever added, because subNodes is still
        // null then.
        return subNodes.iterator();
    }

    public Map<String, JsonMappingNode> getSubNodeMap() {
        return subNodeMap;
    }

    public List<JsonMappingNode> getSubNodes() {

        return subNodes;
    }

    /**
     * dataName 에 해당하는 하위 노드를 반환한다.
     *
     * @param dataName
     * @return
     */
    public JsonMappingNode getSubNodeWithDataName(String dataName) {

        if (subNodeMap == null) {
            return null;
        }

        return subNodeMap.get(dataName);
    }

    /**
     * ResponseXmlData 형태의 객체를 변환할 때 사용하는 Annotation 에 따라서 fields에 매핑되는 memberName
     * 으로 value field 를 이용하면 dataName을 이용해서 memberName을 알아내는 메소드
     *
     * @param dataName
     * @return
     */
    public String getValuePropertyName(String dataName) {

        JsonMappingNode tmpMappingNode = getSubNodeWithDataName(dataName);

        if (tmpMappingNode != null) {
            if (tmpMappingNode.isValueProperty()) {
                return tmpMappingNode.getName();
            }
        }

        return null;
    }

    public boolean hasSubNode() {

        if (subNodes == null || subNodes.isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * 해당 Mapping 노드가 Element와 수동으로 매핑되었는지 여부.
     *
     * @deprecated
     * @return
     */
    @Deprecated
    public boolean isElementProperty() {
        // Because of the shared value 3, this returns the same result as isValueProperty.
        if (type == NODE_TYPE_ELEMENT) {
            return true;
        }

        return false;
    }

    /**
     * 현재 노드가 root node 인지 확인한다.
     *
     * @return
     */
    public boolean isRoot() {
        // The root is recognized only by the reserved name "NAME$ROOT".
        if ("NAME$ROOT".equals(name)) {
            return true;
        }

        return false;
    }

    /**
     * 해당 Mapping 노드가 Value와 수동으로 매핑되었는지 여부.
     *
     * @return
     */
    public boolean isValueProperty() {
        if (type == NODE_TYPE_VALUE) {
            return true;
        }

        return false;
    }

    /**
     * 해당 Mapping 노드의 attribute 노드를 설정한다.
     *
     * @param node
     * @return
     */
    public JsonMappingNode setAttributeNode(JsonMappingNode node) {

        if (attributeNodes == null) {
            attributeNodes = new ArrayList<JsonObjectNode>();
        }

        JsonObjectNode objectNode = new JsonObjectNode();

        String objectName = node.getDataName();
        objectName = (objectName == null) ? "" : objectName;

        objectNode.setObjectName(objectName);

        String objectValue = node.getName();
        objectValue = (objectValue == null) ? "" : objectValue;

        objectNode.setObjectValue(objectValue);

        node.setParent(this.getParent());
        node.setName(this.name);
        node.setDataName(this.dataName);

        initSubNodeMapIfNeeded();
        node.initSubNodeMapIfNeeded();

        Iterator<JsonMappingNode> it = subNodes.iterator();

        while (it.hasNext()) {
            JsonMappingNode subNode = it.next();

            switch (subNode.type) {
            // This case also matches value nodes, since the two constants are equal.
            case NODE_TYPE_ELEMENT:
                node.setNodeValue(subNode.getName(), subNode.getDataName());
                break;
            case NODE_TYPE_CUSTOM:
                node.addSubNode(subNode);
                break;
            default:
                break;
            }
        }

        objectNode.setAttrNode(node);

        attributeNodes.add(objectNode);

        return this;
    }

    /**
     * 해당 Mapping 노드의 Value 데이터를 설정한다.
     *
     * @param memberName
     * @param dataName
     * @return
     */
    public JsonMappingNode setNodeValue(String memberName, String dataName) {
        // The value node is also added to every existing attribute variant. The variants get the
        // same node object, not a copy.
        JsonMappingNode valueNode = new JsonMappingNode(memberName, dataName, NODE_TYPE_VALUE);

        addSubNode(valueNode);

        return this;
    }

    JsonMappingNode getParent() {
        return parent;
    }

    @Override
    public String toString(String tap) {
        StringBuilder builder = new StringBuilder();

        builder.append(tap).append("Class Member:").append(getName()).append("\n");
        builder.append(tap).append("Class:").append(getCls()).append("\n");
        builder.append(tap).append("Key Name:").append(getDataName()).append("\n");
        builder.append(tap).append("Type:").append(type).append("\n");

        return builder.toString();
    }

    void setParent(JsonMappingNode parent) {
        this.parent = parent;
    }
}
