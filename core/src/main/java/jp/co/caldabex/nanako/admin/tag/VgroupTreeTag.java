/*
 * Renders a tree of groups and their vgroups as HTML from a JSP tag. doStartTag checks every
 * attribute, builds a VgroupTreeModel from the groups map in its iteration order, and attaches
 * each vgroup row under its owner, marked checked when its ID is in selectIds. It then writes the
 * model's HTML, or a styled empty message when that HTML is empty, so every setter must have run
 * before doStartTag.
 */
package jp.co.caldabex.nanako.admin.tag;

import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.LinkedHashMap;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import jp.co.caldabex.nanako.admin.bean.Vgroup;
import jp.co.caldabex.nanako.admin.model.Group;
import jp.co.caldabex.nanako.admin.tag.util.VgroupTreeModel;

public class VgroupTreeTag extends TagSupport {

	private LinkedHashMap<Integer,Group> groups;
	private Vgroup vgroups;
	private int[] selectIds;
	private String name;
	private String treeIdPrefix;
    /**
     * className and emptyMessage start as empty strings, so the null checks in doStartTag fail
     * only when a page sets them to null explicitly.
     */
    private String className = DEFAULT_CLASSNAME;
    private String emptyMessage = DEFAULT_EMPTYMESSAGE;

    private static final String DEFAULT_CLASSNAME = "";
    private static final String DEFAULT_EMPTYMESSAGE = "";
    private static final String TAG_EMPTY_MESSAGE = "<span class=\"{0}\">{1}</span>";

	public void setGroups(LinkedHashMap<Integer,Group> value){
		this.groups = value;
	}

	public void setVgroups(Vgroup value){
		this.vgroups = value;
	}

	public void setSelectIds(int[] value){
		this.selectIds = value;
	}

	public void setName(String value){
		this.name = value;
	}

	public void setTreeIdPrefix(String value){
		this.treeIdPrefix = value;
	}

    public void setClassName(String value) {
        this.className = value;
    }

    public void setEmptyMessage(String value) {
        this.emptyMessage = value;
    }

	/**
	 * Scans selectIds one by one, and a null array means no vgroup is selected; with selectIds {3,
	 * 7}, groupID 7 returns true and 5 returns false.
	 */
	private boolean findSelect(int groupID){

		if( selectIds == null ) {
			return false;
		}

		for( int item : selectIds ){
			if( item == groupID ){
				return true;
			}
		}
		return false;
	}

	@Override
	public int doStartTag() throws JspException {

		if( ((groups == null) || (groups.size() == 0)) ) {
			throw new JspException("Invalid Prameter groups");
		}

		if(         vgroups   == null ){throw new JspException("Invalid Parameter vgroups")      ; }
		if((name == null) || name.equals("") ){throw new JspException("Invalid Parameter name")  ; }
		if((treeIdPrefix == null) || treeIdPrefix.equals("") ){throw new JspException("Invalid Parameter treeIdPrefix")  ; }
        if(         className == null ){throw new JspException("Invalid Parameter className")    ; }
        if(         emptyMessage == null ){throw new JspException("Invalid Parameter emptyMessage")    ; }

		VgroupTreeModel treeModel = null;

		int groupIndex = 1;
		int vgroupIndex = 1;

		// Order matters: the first entry becomes the top node, and every later entry is added
		// under the node whose ID equals its parent ID, so a parent has to come before its
		// children.
		for (Integer groupID : groups.keySet()) {

		    Group group = groups.get(groupID);

			if( treeModel == null ){
				// The last flag is true only when this first group's ID equals 100.
				treeModel = new VgroupTreeModel( group.getGroupID(), group.getGroupName(), groupIndex++, ( group.getGroupID() == 100 ? true : false ) );
			}else{
				treeModel.add( group.getParentGroupID()
						     , group.getGroupID()
						     , group.getGroupName()
						     , groupIndex++
						     , false );
			}
		}

		if( treeModel == null )
			throw new JspException("Illegal Parameter groups");

		try {
			// Rewinds the cursor so every row is read from the first one, even if the result set
			// was iterated before.
			vgroups.beforeFirst();
			while( vgroups.next() ){
				boolean flag = this.findSelect( vgroups.getInt("VGROUP_ID"));
				treeModel.addVgroup(vgroups.getInt("OWNER_ID"), vgroups.getInt("VGROUP_ID"), vgroups.getString("VGROUP_NAME"), vgroupIndex++, flag );
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new JspException(e);
		}

		String temp = treeModel.getVgroupTreeHtml(name,treeIdPrefix, className);

		try {
		    // An empty tree is replaced by the message; with className "x" and emptyMessage "none"
		    // the output is <span class="x">none</span>.
		    if(temp.equals("")) {
		        //空の場合は、空メッセージを表示する
		        pageContext.getOut().write(MessageFormat.format(TAG_EMPTY_MESSAGE, className, emptyMessage));
		    } else {
		        pageContext.getOut().write(temp);
		    }
		} catch (IOException e) {
			e.printStackTrace();
			throw new JspException(e);
		}
		// The body is skipped because all output has already been written here.
		return TagSupport.SKIP_BODY;
	}


	@Override
	public int doEndTag() throws JspException {
		return TagSupport.EVAL_PAGE;
	}
}
