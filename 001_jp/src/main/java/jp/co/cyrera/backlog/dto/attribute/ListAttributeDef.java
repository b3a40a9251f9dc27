/*
 * Turns a list-type attribute's property JSON into a checked definition holding the UI type, three
 * flags, an id counter and the choice items, and writes it back out. The constructor reads and
 * checks in a fixed order, throwing AttributeRuntimeException at the first broken rule. The rules
 * are: a known UI type, UI combinations that fit, at most 300 items, no item id above `seq`, and
 * at least one item when the attribute is required. The items are then sorted by display order and
 * then id. `addItem` later draws new ids from `seq`. `getJSONBody` and `toPropertyJson` share one
 * format but differ in escaping and in item fields.
 */
package jp.co.cyrera.backlog.dto.attribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.entity.Attribute;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 課題属性リストクラス
 */
public class ListAttributeDef extends AttributeDef
{
    private static final long serialVersionUID = 3045602428832306828L;

    /** ログバッファ */
    private static final Log LOG = LogFactory.getLog(ListAttributeDef.class);
    
    /** JSON出力用フォーマット */
    private static final String JSON_FORMAT = "\"uiType\" : %d, \"multiple\": %b, \"allowInput\": %b, " +
    		"\"allowAddItem\": %b, \"seq\": %d, \"items\" : %s";

    /** 選択肢数の最大値 */
    private static final int MAXIMUM_ITEM_LENGTH = 300;
    
    /**
     * リストタイプ：プルダウン
     */
    private static final int UI_TYPE_COMBO = 1;

    /**
     * リストタイプ：ラジオボタン
     */
    private static final int UI_TYPE_RADIO = 2;

    /**
     * リストタイプ：チェックボックス
     */
    private static final int UI_TYPE_CHECK = 3;
    
    /** リストタイプ */
    private int uiType;

    /** 複数許可 */
    private boolean multiple;

    /** 選択リスト以外入力許可 */
    private boolean allowInput;

    /** 直接項目追加 */
    private boolean allowAddItem;

    /** 項目ID連番 */
    private int seq;
    
    /** 選択肢 */
    private List<ListItem> items;

    /**
     * The org.json getters used here (`getInt`, `getString`, `getJSONArray`) throw JSONException
     * when a key is absent or has the wrong type. So `uiType`, `seq`, `items` and each item's id,
     * label and display order are mandatory.
     */
    ListAttributeDef(Attribute attr)
        throws JSONException
    {
        super(attr);
        
        // コンストラクタでバリエーションチェックまで実施
        validateJson(attr);

        final JSONObject jsonObject = new JSONObject(attr.getPropertyJson());
        this.uiType = jsonObject.getInt("uiType");
        // Runs right after `uiType` is read, so the later checks and the switch in
        // `getAttributeFieldTypeId` only ever see 1, 2 or 3.
        checkUiType();
        this.seq = jsonObject.getInt("seq");
        // An absent flag counts as false, so a definition with no flags passes the consistency
        // check for any UI type.
        this.multiple = jsonObject.optBoolean("multiple", false);
        this.allowInput = jsonObject.optBoolean("allowInput", false);
        // Needs `uiType`, `multiple` and `allowInput` already set. `allowAddItem` plays no part in
        // it, so it may be read afterwards.
        checkUiConsistency();
        this.allowAddItem = jsonObject.optBoolean("allowAddItem", false);
        
        final JSONArray jsonArray = jsonObject.getJSONArray("items");
        final int length = jsonArray.length();
        // The limit is checked before any item is built; 300 items pass and 301 fail.
        if (length > MAXIMUM_ITEM_LENGTH) {
            throw new AttributeRuntimeException("err.attribute.list.item.maximum", new Object[]{
                    MAXIMUM_ITEM_LENGTH});
        }
        this.items = new ArrayList<ListItem>(length);
        for (int i = 0; i < length; i++) {
            final JSONObject item = jsonArray.getJSONObject(i);
            final ListItem listItem = new ListItem();
            listItem.setId(item.getInt("id"));
            listItem.setLabel(item.getString("label"));
            listItem.setDisplayOrder(item.getInt("displayOrder"));
            this.items.add(listItem);
            // Keeping every id at or below `seq` means `addItem`'s `++seq` always yields an unused
            // id. For example, with seq 5 an item with id 6 is rejected. The item has already been
            // added, but the throw aborts construction.
            if (listItem.getId() > this.seq) {
                throw new AttributeRuntimeException("err.attribute.list.item.seq.invalid");
            }
        }
        // `isRequired` comes from the base definition; a required list with an empty `items` array
        // fails here even though the JSON itself was valid.
        if (isRequired() && this.items.size() == 0) {
            throw new AttributeRuntimeException("err.attribute.list.item.required");
        }

        // 最後に表示順でソート
        Collections.sort(this.items);
    }
    
    private void checkUiType()
    {
        // Passes the three allowed UI constants and the error key to the base class's
        // `validateIntValue`.
        validateIntValue(this.uiType, "err.attribute.list.uitype", UI_TYPE_COMBO, UI_TYPE_RADIO, UI_TYPE_CHECK);
    }

    private void checkUiConsistency()
    {
        // Radio buttons cannot be multiple and a pull-down cannot take free input; checkboxes have
        // no restriction here.
        if (this.uiType == UI_TYPE_RADIO && this.multiple) {
            throw new AttributeRuntimeException("err.attribute.list.radio.not.available");
        }
        if (this.uiType == UI_TYPE_COMBO && this.allowInput){
            throw new AttributeRuntimeException("err.attribute.list.combo.not.available");
        }
    }

    /**
     * UIタイプを取得
     * @return UIタイプ
     */
    public int getUiType()
    {
        return uiType;
    }

    /**
     * コンボボックスかを取得
     * @return コンボボックスか
     */
    public boolean isCombo()
    {
        return this.uiType == UI_TYPE_COMBO;
    }
    
    public boolean isRadio()
    {
        return this.uiType == UI_TYPE_RADIO;
    }

    public boolean isCheck()
    {
        return this.uiType == UI_TYPE_CHECK;
    }
    
    public boolean isMultiple()
    {
        return multiple;
    }

    public boolean isAllowInput()
    {
        return allowInput;
    }

    public boolean isAllowAddItem()
    {
        return allowAddItem;
    }

    public List<ListItem> getItems()
    {
        return items;
    }

    /**
     * 選択リスト項目の追加
     */
    public void addItem(String item)
    {
        if (this.items.size() >= MAXIMUM_ITEM_LENGTH) {
            throw new AttributeRuntimeException("err.attribute.list.item.maximum", new Object[]{
                    MAXIMUM_ITEM_LENGTH});
        }
        // Pre-increments `seq`, so with seq 5 the new item gets id 6 and seq becomes 6. The item
        // is appended with the default display order and the list is not re-sorted. A list already
        // holding 300 items rejects the call.
        this.items.add(new ListItem(++this.seq, item, ListItem.DEFAULT_DISPLAY_ORDER));
    }
    
    /**
     * 選択リストのIDをキーとする MAPの取得
     * @return 選択リストのMAP
     */
    public Map<Integer, ListItem> getItemMap()
    {
        // Walks the items in list order; if two items shared an id, the later one would replace
        // the earlier entry.
        Map<Integer, ListItem> ret = new HashMap<Integer, ListItem>(items.size());
        for (ListItem item : items) {
            ret.put(item.getId(), item);
        }
        return ret;
    }

    /* (非 Javadoc)
     * @see jp.co.cyrera.backlog.dto.attribute.AttributeDef#getAttributeFieldTypeId()
     */
    @Override
    public Integer getAttributeFieldTypeId()
    {
        // Combo maps to 5, or to 6 when multiple; check maps to 7 and radio to 8. The exception is
        // only reached with a UI type the constructor would have rejected.
        switch (this.uiType) {
            case UI_TYPE_COMBO:
                return this.multiple ? 6 : 5;
            case UI_TYPE_CHECK:
                return 7;
            case UI_TYPE_RADIO:
                return 8;
        }
        throw new IllegalStateException("uiType の値が不正です");
    }

    /* (非 Javadoc)
     * @see jp.co.cyrera.backlog.dto.JSONSupport#getJSONBody()
     */
    @Override
    protected String getJSONBody()
    {
        // The Migemo keyword flag is set on the escaped items for pull-downs only, so only
        // pull-down items carry a `keyword` field in this output.
        final List<ListItem> escapedItems = escapeSelf(this.items);
        if (this.uiType == UI_TYPE_COMBO) {
            for (ListItem item : escapedItems) {
                item.setOutputKeyword(true);
            }
        }

        final JSONArray jsonArray = new JSONArray(escapedItems);
        return appendJSON(String.format(JSON_FORMAT, this.uiType, this.multiple, this.allowInput,
                this.allowAddItem, this.seq, jsonArray.toString()));
    }
    
    /* (非 Javadoc)
     * @see jp.co.cyrera.backlog.dto.attribute.AttributeDef#toPropertyJson()
     */
    @Override
    protected String toPropertyJson()
    {
        // Builds plain objects with id, label and display order only, with no escaping and no
        // keyword. An item whose object cannot be built is logged and left out of the array.
        final List<JSONObject> escapedItems = new ArrayList<JSONObject>();
        
        for (ListItem item : this.items) {
            try {
                final JSONObject escaped = new JSONObject();
                escaped.put("id", item.getId());
                escaped.put("label", item.getLabel());
                escaped.put("displayOrder", item.getDisplayOrder());
                escapedItems.add(escaped);
            } catch (JSONException e) {
                LOG.error("選択リストカスタム属性の選択肢JSONの作成に失敗", e);
            }
        }

        final JSONArray jsonArray = new JSONArray(escapedItems);
        // Unlike `getJSONBody`, the formatted body is returned without `appendJSON`.
        return String.format(JSON_FORMAT, this.uiType, this.multiple, this.allowInput, this.allowAddItem,
                this.seq, jsonArray.toString());
    }
}
