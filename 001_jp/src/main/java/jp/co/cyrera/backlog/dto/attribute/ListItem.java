/*
 * Represents one choice of a list attribute: an id, a label and a display order. It can emit
 * itself as JSON, optionally with a Migemo search keyword derived from the label. `escapeThis`
 * returns a new item with an escaped label and the keyword flag left false, so callers set that
 * flag on the escaped copy. Items sort by display order and then by id, which is how list
 * definitions order their choices.
 */
package jp.co.cyrera.backlog.dto.attribute;

import jp.co.cyrera.backlog.entity.DisplayOrder;
import jp.co.cyrera.backlog.entity.Namable;
import jp.co.cyrera.backlog.util.BacklogTool;

/**
 * リストの選択肢情報クラス
 */
public class ListItem extends JSONSupport implements Namable, DisplayOrder, Comparable<ListItem>
{
    private static final long serialVersionUID = 4955855626588974463L;

    /** JSON出力用フォーマット */
    private static final String JSON_FORMAT = "\"id\":%d, \"label\":\"%s\", \"displayOrder\":%d";

    /** Migemoキーワード追加時のフォーマット */
    private static final String JSON_FORMAT_WITH_KEYWORD = JSON_FORMAT + ", \"keyword\":\"%s\"";
    
    /** 選択肢ID */ 
    private Integer id;

    /** 選択肢のラベル */
    private String label;

    /** 表示順 */
    private Integer displayOrder;
    
    
    /**
     * デフォルトコンストラクタ。当クラスのインスタンスは、デフォルトコンストラクタで生成した後、
     * setters からセットする。
     */
    public ListItem()
    {
        // Fields stay null until the setters are called; `compareTo` needs both id and display
        // order set.
        super();
    }
    
    /**
     * @param id
     * @param label
     * @param displayOrder
     */
    ListItem(Integer id, String label, Integer displayOrder)
    {
        // Package-private; `ListAttributeDef.addItem` uses it to create items with a known id.
        super();
        this.id = id;
        this.label = label;
        this.displayOrder = displayOrder;
    }
    
    public Integer getId()
    {
        return id;
    }

    /**
     * インスタンス作成後のId更新を許可。
     * @param id 設定する id
     */
    public void setId(Integer id)
    {
        this.id = id;
    }

    /**
     * @return label
     */
    public String getLabel()
    {
        return label;
    }
    
    public void setLabel(String label)
    {
        this.label = label;   
    }

    /* (非 Javadoc)
     * @see jp.co.cyrera.backlog.dto.JSONSupport#escapeThis()
     */
    @Override
    protected JSONSupport escapeThis()
    {
        // `outputKeyword` is not copied, so the copy starts with it false.
        ListItem ret = new ListItem();
        ret.id = this.id;
        ret.label = escape(this.label);
        ret.displayOrder = this.displayOrder;
        return ret;
    }

    /* (非 Javadoc)
     * @see jp.co.cyrera.backlog.dto.JSONSupport#getJSONBody()
     */
    @Override
    protected String getJSONBody()
    {
        // The label is written unescaped, so it is expected to be already escaped, as `escapeThis`
        // does. The keyword is escaped separately.
        if (isOutputKeyword()) {
            return String.format(JSON_FORMAT_WITH_KEYWORD, this.id, this.label, this.displayOrder, 
                    escape(BacklogTool.toMigemoKeyword(this.label)));
        } else {
            return String.format(JSON_FORMAT, this.id, this.label, this.displayOrder);
        }
    }

    /* (非 Javadoc)
     * @see jp.co.cyrera.backlog.entity.Namable#getName()
     */
    @Override
    public String getName()
    {
        // Namable's name is the label.
        return getLabel();
    }

    /* (非 Javadoc)
     * @see jp.co.cyrera.backlog.entity.DisplayOrder#getDisplayOrder()
     */
    @Override
    public Integer getDisplayOrder()
    {
        return this.displayOrder;
    }

    /* (非 Javadoc)
     * @see jp.co.cyrera.backlog.entity.DisplayOrder#setDisplayOrder(java.lang.Integer)
     */
    @Override
    public void setDisplayOrder(Integer displayOrder)
    {
        this.displayOrder = displayOrder;
    }
    
    /**
     * Migemoキーワードを出力するか
     */
    private boolean outputKeyword = false;
    
    /**
     * Migemoキーワードを出力するかを取得
     * @return Migemoキーワードを出力するか
     */
    public boolean isOutputKeyword()
    {
        return this.outputKeyword;
    }
    
    /**
     * Migemoキーワードを出力するかを設定
     * @param outputKeyword Migemoキーワードを出力するか
     */
    public void setOutputKeyword(boolean outputKeyword)
    {
        this.outputKeyword = outputKeyword;
    }
    /* (非 Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(ListItem o)
    {
        // A null argument gives -1, so this item sorts before null.
        if (o == null) {
            return -1;
        }
        // Display order decides first and id breaks ties. For example, (order 1, id 9) comes
        // before (order 2, id 1), and with equal order 1, id 3 comes before id 5. A null display
        // order or id throws NullPointerException here.
        final int disp = this.displayOrder.compareTo(o.displayOrder);
        return disp != 0 ? disp : this.id.compareTo(o.id);
    }
}
