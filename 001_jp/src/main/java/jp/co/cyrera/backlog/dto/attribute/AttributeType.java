/*
 * Maps each numeric attribute type id, 1 to 4, to factories for the matching definition, value and
 * query classes. Code that holds only a type id can therefore build the right subclass. get looks
 * a type up by its id. toIndexName and toSortName name the search index fields for one attribute.
 * Each constant passes its own id into the values and queries it creates.
 */
package jp.co.cyrera.backlog.dto.attribute;

import jp.co.cyrera.backlog.entity.Attribute;
import jp.co.cyrera.backlog.entity.IssueAttributeValue;

import org.json.JSONException;

/**
 * 属性の列挙型
 *
 */
public enum AttributeType {
    TEXT(1) {
        @Override
        AttributeDef convertDef(Attribute attr) throws JSONException {
            return new TextAttributeDef(attr);
        }

        @Override
        public AttributeValue createValue(Integer attributeId, Long attributeVersion, String[] origin) {
            // id here is the enum constant's own field, so the value records type 1.
            return new TextAttributeValue(attributeId, id, attributeVersion, origin);
        }

        @Override
        public AttributeValue convertValue(IssueAttributeValue... value) {
            // Only the first row is used. An empty array throws ArrayIndexOutOfBoundsException.
            return new TextAttributeValue(value[0]);
        }

        @Override
        public AttributeQuery createQuery(Integer attributeId, Long attributeVersion, String[] origin) {
        	return new TextAttributeQuery(attributeId, id, attributeVersion, origin);
        }
        
        @Override
        public String toSortName(Integer attributeId) {
            // Text sorts on a separate field. For example, attribute 5 gives "attribute_5_sort",
            // while the other types sort on "attribute_5" itself.
            return super.toIndexName(attributeId) + "_sort";
        }
        
    },
    NUMERIC(2) {
        @Override
        AttributeDef convertDef(Attribute attr) throws JSONException {
            return new NumericAttributeDef(attr);
        }

        @Override
        public AttributeValue createValue(Integer attributeId, Long attributeVersion, String[] origin) {
            return new NumericAttributeValue(attributeId, id, attributeVersion, origin);
        }

        @Override
        public AttributeValue convertValue(IssueAttributeValue... value) {
            return new NumericAttributeValue(value[0]);
        }

        @Override
        public AttributeQuery createQuery(Integer attributeId, Long attributeVersion, String[] origin) {
        	return new NumericAttributeQuery(attributeId, id, attributeVersion, origin);
        }
    },
    DATE(3) {
        @Override
        AttributeDef convertDef(Attribute attr) throws JSONException {
            return new DateAttributeDef(attr);
        }

        @Override
        public AttributeValue createValue(Integer attributeId, Long attributeVersion, String[] origin) {
            return new DateAttributeValue(attributeId, id, attributeVersion, origin);
        }

        @Override
        public AttributeValue convertValue(IssueAttributeValue... value) {
            return new DateAttributeValue(value[0]);
        }

        @Override
        public AttributeQuery createQuery(Integer attributeId, Long attributeVersion, String[] origin) {
        	return new DateAttributeQuery(attributeId, id, attributeVersion, origin);
        }
    },
    LIST(4) {
        @Override
        AttributeDef convertDef(Attribute attr) throws JSONException {
            return new ListAttributeDef(attr);
        }

        @Override
        public AttributeValue createValue(Integer attributeId, Long attributeVersion, String[] origin) {
            return new ListAttributeValue(attributeId, id, attributeVersion, origin);
        }

        @Override
        public AttributeValue convertValue(IssueAttributeValue... value) {
            // LIST is the only type that passes every row on, not just the first.
            return new ListAttributeValue(value);
        }

        @Override
        public AttributeQuery createQuery(Integer attributeId, Long attributeVersion, String[] origin) {
        	return new ListAttributeQuery(attributeId, id, attributeVersion, origin);
        }
    };

    /**
     * Matches exactly one digit from 1 to 4, the ids of the constants below. A constant with any
     * other id would not match this pattern.
     */
    public static final String ATTRIBUTETYPE_ID_REGEX = "[1-4]";

    int id;

    AttributeType(int id) {
        this.id = id;
    }

    /**
     * Linear scan over values(). Null or an unmatched id returns null, so callers must check the
     * result.
     */
    public static AttributeType get(Integer id) {
        if (id == null) {
            return null;
        }
        for (AttributeType type : values()) {
            if (id.intValue() == type.id) {
                return type;
            }
        }
        return null;
    }

    /**
     * A null or unknown id gives false, because get returns null. A null target throws
     * IllegalArgumentException.
     */
    public static boolean is(Integer id, AttributeType target) {
        if (target == null) {
            throw new IllegalArgumentException("target type must not be null");
        }
        return target.equals(AttributeType.get(id));
    }

    public int getId() {
        return id;
    }

    abstract AttributeDef convertDef(Attribute attr) throws JSONException;

    public abstract AttributeValue createValue(Integer attributeId, Long attributeVersion, String[] origin);

    public abstract AttributeValue convertValue(IssueAttributeValue... value);

    public abstract AttributeQuery createQuery(Integer attributeId, Long attributeVersion, String[] origin);
    
    /**
     * サーチ用のインデックス名を返す。
     * @param attributeId
     * @return
     */
    public String toIndexName(Integer attributeId) {
        // A null attributeId throws IllegalArgumentException. For example, 12 gives
        // "attribute_12".
        if (attributeId == null) {
            throw new IllegalArgumentException("属性IDが空であってはいけません");
        }

        return "attribute_" + String.valueOf(attributeId);
    }
    
    /**
     * ソート用のインデックス名を返す。
     * @param attributeId
     * @return
     */
    public String toSortName(Integer attributeId) {
        // The default sort field equals the index field; only TEXT overrides this.
        return toIndexName(attributeId);
    }
}
