/*
 * Base node of a generic tree that is rendered as an HTML selection tree. Each node keeps an ID, a
 * display name, an index, root and select flags, a count of selected descendants, and a child
 * list. add searches depth-first for the node whose ID equals the given parent ID and appends a
 * child built by the subclass's newInstance. On the way back up the path, it increments
 * selectCount on each non-root node it passed. The MessageFormat templates build element IDs from
 * a prefix and a number, for subclasses to use.
 */
package jp.co.caldabex.nanako.admin.tag.util;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTreeModel<T> {

    /** ID */
	private int id;
    /** 名前 */
	private String name;
	/** インデックス */
	private int index;
	/** 最上位 */
	private boolean root;
	/** 選択 */
	private boolean select;
	/** 選択数  */
	private int selectCount;
	/** 子リスト */
	private List<AbstractTreeModel<T>> childs;

/* =============================== *
 * タグ
 * =============================== */
	protected static final String TAG_TREE_BODY_START        = "<div id=\"{0}{1,number,#}\" style=\"display:none\">";

    protected static final String TAG_TREE_BODY_END           = "</div>";

    /**
     * In these templates a doubled quote '' yields one literal quote. The number,# format prints
     * integers without grouping separators, so prefix "tree" with 1234 gives tree1234 rather than
     * tree1,234.
     */
    protected static final String TAG_TREE_BUTTON                         = "<span onclick=\"expandTree(this,''{0}{1,number,#}'')\" class=\"TreeButton {2}\"></span>";

    protected static final String TAG_TREE_MULTI_TEXT                   = "<input type=\"checkbox\" name=\"{0}{1,number,#}\" class=\"TreeCheck {2}\" id=\"{0}{1,number,#}\" onclick=\"changeNum(this,''{3}Num{4,number,#}'');\" value=\"{6,number,#}\"/><label class=\"TreeText {2}\" for=\"{0}{1,number,#}\">{5}</label>";
    protected static final String TAG_TREE_MULTI_TEXT_SELECT     = "<input type=\"checkbox\" name=\"{0}{1,number,#}\" class=\"TreeCheck {2}\" id=\"{0}{1,number,#}\" onclick=\"changeNum(this,''{3}Num{4,number,#}'');\" checked value=\"{6,number,#}\"/><label class=\"TreeText {2}\" for=\"{0}{1,number,#}\">{5}</label>";
    protected static final String TAG_TREE_COUNTER            = "<span id=\"{0}Num{1,number,#}\" changetarget=\"{0}Num{2,number,#}\" class=\"TreeText {3}\">(+{4,number,#})</span><br>";
    protected static final int       TAG_TREE_ROOT_INDEX            = 0;
    protected static final String TAG_BR                                    = "<br>";

	/**
	 * コンストラクタ
     * @param pId ID
     * @param pName 名前
     * @param pIndex インデックス
     * @param pSelect 選択
     * @param pRoot 最上位
     */
	protected AbstractTreeModel(int pId, String pName, int pIndex, boolean pSelect, boolean pRoot) {
		// pSelect comes before pRoot in the parameter list, so callers must pass the select flag
		// fourth and the root flag fifth.
		this.id          = pId;
		this.name        = pName;
		this.index       = pIndex;
		this.root        = pRoot;
		this.select      = pSelect;
		this.selectCount = 0;
		this.childs      = new ArrayList<AbstractTreeModel<T>>();
	}

    /**
     * IDを取得します。
     * @return ID
     */
	public int getId() {
		return this.id;
	}

    /**
     * 名前を取得します。
     * @return 名前
     */
	public String getName() {
		return this.name;
	}

	/**
	 * インデックスを取得します。
	 * @return インデックス
	 */
    public int getIndex() {
        return this.index;
    }

    /**
     * 最上位かどうかを取得します。
     * @return 最上位の場合、「true」<br>それ以外の場合、「false」
     */
    public boolean isRoot() {
        return this.root;
    }

    /**
     * 選択を取得します。
     * @return 選択中の場合、「true」<br>それ以外の場合、「false」
     */
	public boolean isSelect() {
		return this.select;
	}

	/**
	 * 選択数を取得します。
	 * @return 選択数
	 */
    public int getSelectCount() {
        return this.selectCount;
    }

    /**
     * 子リストを取得します。
     * @return 子リスト
     */
	public List<AbstractTreeModel<T>> getChilds() {
		return this.childs;
	}

	/**
	 * 選択数を加算します。<br>
	 * 選択中の場合、選択数を１追加します。<br>
	 * それ以外の場合、何もしません。
	 * @param pSelect 選択中の場合、「true」<br>それ以外の場合、「false」
	 * @return 選択数
	 */
	protected int incrementSelect(boolean pSelect) {
		if( pSelect ){
			this.selectCount++;
		}
		return this.selectCount;
	}

    /**
     * 自身のインスタンスを返します。
     * @return 自身のインスタンス
     */
	protected abstract AbstractTreeModel<T> newInstance(int pId, String pName, int pIndex, boolean pSelect);

	/**
	 * ツリービューを生成します。
	 * @param pPrentId 親ID
     * @param pId ID
     * @param pName 名前
     * @param pIndex インデックス
     * @param pSelect 選択
	 * @return 生成した場合、「true」<br>それ以外の場合、「false」
	 */
	public boolean add(int pPrentId, int pId, String pName, int pIndex, boolean pSelect) {
		boolean result = false;
		// Example: under a root with ID 100 that holds a non-root child with ID 1, adding ID 5
		// under parent 1 with pSelect true gives child 1 a selectCount of 1, while the root's
		// count stays 0.
		if(getId() == pPrentId){
			if(!this.isRoot()){
				this.incrementSelect(pSelect);
			}
			result = this.getChilds().add(newInstance(pId,pName,pIndex,pSelect));
		}else{
			// The loop stops at the first subtree that accepts the node, so with duplicate IDs
			// only the first match in depth-first order gets the child. If no node matches,
			// nothing is added and false is returned.
			for(AbstractTreeModel<T> child:childs){
				result = child.add(pPrentId,pId,pName,pIndex,pSelect);
				if( result ) {
				    if(!this.isRoot()){
	                    this.incrementSelect(pSelect);
	                }
				    break;
				}
			}
		}
		return result;
	}

	/**
	 * 指定されたインデックスに基づいて、このリスト内の要素を削除します。
	 * @param pIndex 指定されたインデックス
	 */
	protected void remove(int pIndex) {
	    // Removes by position in the child list, not by ID or by the index field; an out-of-range
	    // position throws IndexOutOfBoundsException.
	    this.getChilds().remove(pIndex);
    }
}
