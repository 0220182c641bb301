/*
 * Renders a tree of group nodes as HTML in two forms: a single-choice tree whose labels call
 * selectTree on click, and a multi-choice tree of checkboxes whose clicks call changeNum. Each
 * public method handles the node it is called on, then hands every child to a private recursive
 * helper. The helper passes down a string of connector spans, so each row is indented by its
 * ancestors' lines and gaps. A node with children gets an expandTree button and a hidden div,
 * keyed by its index, that holds its descendants. Selection state, ids, indexes and names come
 * from the base tree model.
 */
package jp.co.caldabex.nanako.admin.tag.util;

import java.text.MessageFormat;

import jp.co.caldabex.util.Utilities;

public class GroupTreeModel extends AbstractTreeModel<GroupTreeModel>
{

	/**
	 * Label for single mode. MessageFormat turns each doubled quote into one literal quote, so the
	 * handler gets the prefix plus 0 as a quoted string, matching the outer div id written by
	 * getSingleTreeHtml. The number,# format writes the id without grouping, so 1234 stays 1234
	 * rather than 1,234.
	 */
	private static final String	TAG_TREE_SINGLE_TEXT			= "<span onclick= \"selectTree(this,''{0}'',''{1}0'',{2,number,#},{3});\" class=\"TreeText {4}\">&nbsp;{5}</span><br>";
	/**
	 * Same as the plain label but for a selected node: {6} is the background colour and {7} the
	 * text colour.
	 */
	private static final String	TAG_TREE_SINGLE_TEXT_SELECT		= "<span onclick=\"selectTree(this,''{0}'',''{1}0'',{2,number,#},{3});\" class=\"TreeText {4}\" style=\"background-color:{6};color:{7};\">&nbsp;{5}</span><br>";
	/**
	 * Connector pieces. A child receives a wide form as the last item of its prefix, and leaf rows
	 * print it as is. A row with children swaps the wide piece for the narrow one, which sits
	 * before its expand button. None of these strings hold regex metacharacters, so the replaceAll
	 * calls below act as literal replacements.
	 */
	private static final String	TAG_TREE_BRANCH					= "<span class=\"TreeBranch\"></span>";
	private static final String	TAG_TREE_WIDE_BRANCH			= "<span class=\"TreeWideBranch\"></span>";
	private static final String	TAG_TREE_LEAF					= "<span class=\"TreeLeaf\"></span>";
	private static final String	TAG_TREE_WIDE_LEAF				= "<span class=\"TreeWideLeaf\"></span>";
	/**
	 * Vertical line carried down to the descendants of a node that still has siblings below it;
	 * TAG_TREE_SPACE fills that column when the node was the last child.
	 */
	private static final String	TAG_TREE_LINE					= "<span class=\"TreeLine\"></span>";
	private static final String	TAG_TREE_SPACE					= "<span class=\"TreeSpace\"></span>";

	public GroupTreeModel(int aId, String aName, int aIndex, boolean aSelect)
	{
		this(aId, aName, aIndex, aSelect, false);
	}

	public GroupTreeModel(int aId, String aName, int aIndex, boolean aSelect,
			boolean aRoot)
	{
		super(aId, aName, aIndex, aSelect, aRoot);
	}

	/**
	 * Factory for a non-root node of this class. The render methods cast every child to
	 * GroupTreeModel, so a child of another subclass would raise ClassCastException.
	 */
	@Override
	protected AbstractTreeModel<GroupTreeModel> newInstance(int aId,
			String aName, int aIndex, boolean aSelect)
	{
		return new GroupTreeModel(aId, aName, aIndex, aSelect);
	}

	/**
	 * Returns the single-choice markup inside a hidden div whose id is the prefix plus 0, the same
	 * id every label passes to selectTree. aName, aOnSelect and aClassName go into the markup as
	 * given; only the node name is HTML-escaped.
	 */
	public String getSingleTreeHtml(String aName, String aTreeIdPrefix,
			String aColor, String aBackColor, String aOnSelect, String aClassName)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(MessageFormat.format("<div id=\"{0}{1,number,#}\" style=\"display:none\">",
				aTreeIdPrefix, 0));
		// A root shows its own row, then all its children at the same level with an empty prefix
		// and no collapsible wrapper of their own.
		if (isRoot())
		{
			sb.append(TAG_TREE_SPACE);
			if (isSelect())
			{
				sb.append(MessageFormat.format(TAG_TREE_SINGLE_TEXT_SELECT,
						aName,
						aTreeIdPrefix,
						getId(),
						aOnSelect,
						aClassName,
						Utilities.HTMLEscape(getName()),
						aBackColor,
						aColor));
			}
			else
			{
				sb.append(MessageFormat.format(TAG_TREE_SINGLE_TEXT,
						aName,
						aTreeIdPrefix,
						getId(),
						aOnSelect,
						aClassName,
						Utilities.HTMLEscape(getName())));
			}
			for (AbstractTreeModel<GroupTreeModel> child : getChilds())
			{
				sb.append(((GroupTreeModel) child).getSingleTreeHtmlSub(aName,
						aTreeIdPrefix,
						aColor,
						aBackColor,
						aOnSelect,
						aClassName,
						""));
			}
		}
		else
		{
			// A non-root node without children is a single row, with a blank gap in place of a
			// button.
			if (getChilds().size() == 0)
			{
				sb.append(TAG_TREE_SPACE);
				if (isSelect())
				{
					sb.append(MessageFormat.format(TAG_TREE_SINGLE_TEXT_SELECT,
							aName,
							aTreeIdPrefix,
							getId(),
							aOnSelect,
							aClassName,
							Utilities.HTMLEscape(getName()),
							aBackColor,
							aColor));
				}
				else
				{
					sb.append(MessageFormat.format(TAG_TREE_SINGLE_TEXT,
							aName,
							aTreeIdPrefix,
							getId(),
							aOnSelect,
							aClassName,
							Utilities.HTMLEscape(getName())));
				}
			}
			else
			{
				// The button's target is the prefix plus this node's index, the id of the div
				// written after the label; index 3 with prefix g gives g3.
				sb.append(MessageFormat.format("<span onclick=\"expandTree(this,''{0}{1,number,#}'')\" class=\"TreeButton {2}\"></span>",
						aTreeIdPrefix,
						getIndex(),
						aClassName));
				if (isSelect())
				{
					sb.append(MessageFormat.format(TAG_TREE_SINGLE_TEXT_SELECT,
							aName,
							aTreeIdPrefix,
							getId(),
							aOnSelect,
							aClassName,
							Utilities.HTMLEscape(getName()),
							aBackColor,
							aColor));
				}
				else
				{
					sb.append(MessageFormat.format(TAG_TREE_SINGLE_TEXT,
							aName,
							aTreeIdPrefix,
							getId(),
							aOnSelect,
							aClassName,
							Utilities.HTMLEscape(getName())));
				}
				sb.append(MessageFormat.format("<div id=\"{0}{1,number,#}\" style=\"display:none\">",
						aTreeIdPrefix,
						getIndex()));
				// The last child gets the wide leaf piece and the rest get the wide branch piece,
				// so only the final row draws an end corner.
				for (int i = 0; i < getChilds().size(); i++)
				{
					GroupTreeModel child = (GroupTreeModel) getChilds().get(i);
					if (i == getChilds().size() - 1)
					{
						sb.append(child.getSingleTreeHtmlSub(aName,
								aTreeIdPrefix,
								aColor,
								aBackColor,
								aOnSelect,
								aClassName,
								TAG_TREE_WIDE_LEAF));
					}
					else
					{
						sb.append(child.getSingleTreeHtmlSub(aName,
								aTreeIdPrefix,
								aColor,
								aBackColor,
								aOnSelect,
								aClassName,
								TAG_TREE_WIDE_BRANCH));

					}
				}
				sb.append("</div>");
			}

		}
		sb.append("</div>");
		return sb.toString();
	}

	/**
	 * Renders one descendant and its subtree. aBrch is the connector prefix built by the callers:
	 * earlier columns already narrowed to line or space pieces, followed by at most one wide piece
	 * for this row's own connector. An empty string comes from the root's loop.
	 */
	private String getSingleTreeHtmlSub(String aName, String aTreeIdPrefix,
			String aColor, String aBackColor, String aOnSelect,
			String aClassName,
			String aBrch)
	{
		StringBuilder sb = new StringBuilder();

		if (getChilds().size() == 0)
		{
			// An empty prefix only comes from a root's child; a blank gap keeps the row aligned.
			if (aBrch.equals(""))
			{
				sb.append(TAG_TREE_SPACE);
			}
			else
			{
				sb.append(aBrch);
			}
			if (isSelect())
			{
				sb.append(MessageFormat.format(TAG_TREE_SINGLE_TEXT_SELECT,
						aName,
						aTreeIdPrefix,
						getId(),
						aOnSelect,
						aClassName,
						Utilities.HTMLEscape(getName()),
						aBackColor,
						aColor));
			}
			else
			{
				sb.append(MessageFormat.format(TAG_TREE_SINGLE_TEXT,
						aName,
						aTreeIdPrefix,
						getId(),
						aOnSelect,
						aClassName,
						Utilities.HTMLEscape(getName())));
			}

		}
		else
		{
			String newBrch = aBrch;

			// Example: with prefix LINE+WIDE_BRANCH this node prints LINE+BRANCH before its
			// button, and its children's prefixes start with LINE+LINE because siblings follow it.
			// With LINE+WIDE_LEAF it prints LINE+LEAF, and children start with LINE+SPACE. An
			// empty prefix matches neither case, so nothing precedes the button.
			if (aBrch.indexOf(TAG_TREE_WIDE_BRANCH) != -1)
			{
				sb.append(aBrch.replaceAll(TAG_TREE_WIDE_BRANCH, TAG_TREE_BRANCH));
				newBrch = aBrch.replaceAll(TAG_TREE_WIDE_BRANCH, TAG_TREE_LINE);
			}
			else if (aBrch.indexOf(TAG_TREE_WIDE_LEAF) != -1)
			{
				sb.append(aBrch.replaceAll(TAG_TREE_WIDE_LEAF, TAG_TREE_LEAF));
				newBrch = aBrch.replaceAll(TAG_TREE_WIDE_LEAF, TAG_TREE_SPACE);
			}
			sb.append(MessageFormat.format("<span onclick=\"expandTree(this,''{0}{1,number,#}'')\" class=\"TreeButton {2}\"></span>",
					aTreeIdPrefix,
					getIndex(),
					aClassName));
			if (isSelect())
			{
				sb.append(MessageFormat.format(TAG_TREE_SINGLE_TEXT_SELECT,
						aName,
						aTreeIdPrefix,
						getId(),
						aOnSelect,
						aClassName,
						Utilities.HTMLEscape(getName()),
						aBackColor,
						aColor));
			}
			else
			{
				sb.append(MessageFormat.format(TAG_TREE_SINGLE_TEXT,
						aName,
						aTreeIdPrefix,
						getId(),
						aOnSelect,
						aClassName,
						Utilities.HTMLEscape(getName())));
			}
			sb.append(MessageFormat.format("<div id=\"{0}{1,number,#}\" style=\"display:none\">",
					aTreeIdPrefix,
					getIndex()));
			// Each child's prefix is this node's narrowed prefix plus one wide piece, so the
			// prefix grows by one span per level.
			for (int i = 0; i < getChilds().size(); i++)
			{
				GroupTreeModel child = (GroupTreeModel) getChilds().get(i);
				if (i == getChilds().size() - 1)
				{
					sb.append(child.getSingleTreeHtmlSub(aName,
							aTreeIdPrefix,
							aColor,
							aBackColor,
							aOnSelect,
							aClassName,
							newBrch + TAG_TREE_WIDE_LEAF));
				}
				else
				{
					sb.append(child.getSingleTreeHtmlSub(aName,
							aTreeIdPrefix,
							aColor,
							aBackColor,
							aOnSelect,
							aClassName,
							newBrch + TAG_TREE_WIDE_BRANCH));
				}
			}
			sb.append("</div>");
		}
		return sb.toString();
	}

	/**
	 * Returns checkbox markup with no outer wrapper. Only a root writes a row for itself. Any node
	 * then hands each child its own index as the parent index and an empty prefix, so a non-root
	 * node renders just its descendants.
	 */
	public String getMultiTreeHtml(String aName, String aTreeIdPrefix, String aClassName)
	{
		StringBuilder sb = new StringBuilder();
		
		if (isRoot())
		{
			sb.append(TAG_TREE_SPACE);
			if (isSelect())
			{
				// Checkbox name and id are both aName plus the node index, the label's for
				// attribute points at it, and the value is the node id. The root's changeNum
				// target is fixed at the prefix plus Num0.
				sb.append(MessageFormat.format("<input type=\"checkbox\" name=\"{0}{1,number,#}\" class=\"TreeCheck {2}\" id=\"{0}{1,number,#}\" onclick=\"changeNum(this,''{3}Num{4,number,#}'');\" checked value=\"{6,number,#}\"/><label class=\"TreeText {2}\" for=\"{0}{1,number,#}\">{5}</label>",
						aName,
						getIndex(),
						aClassName,
						aTreeIdPrefix,
						0,
						Utilities.HTMLEscape(getName()),
						getId()));
			}
			else
			{
				sb.append(MessageFormat.format("<input type=\"checkbox\" name=\"{0}{1,number,#}\" class=\"TreeCheck {2}\" id=\"{0}{1,number,#}\" onclick=\"changeNum(this,''{3}Num{4,number,#}'');\" value=\"{6,number,#}\"/><label class=\"TreeText {2}\" for=\"{0}{1,number,#}\">{5}</label>",
						aName,
						getIndex(),
						aClassName,
						aTreeIdPrefix,
						0,
						Utilities.HTMLEscape(getName()),
						getId()));
				
			}
			
			sb.append("<br>");
		}
		for (AbstractTreeModel<GroupTreeModel> child : getChilds())
		{
			sb.append(((GroupTreeModel) child)
					.getMultiTreeHtmlSub(aName, aTreeIdPrefix, aClassName, getIndex(), ""));
		}
		
		return sb.toString();
	}

	/**
	 * Multi-choice counterpart of getSingleTreeHtmlSub with the same prefix handling. aIndex is
	 * the parent's index and names the counter span that the checkbox click refers to.
	 */
	private String getMultiTreeHtmlSub(String aName, String aTreeIdPrefix,
			String aClassName,
			int aIndex,
			String aBrch)
	{
		StringBuilder sb = new StringBuilder();
		
		
		if (getChilds().size() == 0)
		{
			if (aBrch.equals(""))
			{
				sb.append(TAG_TREE_SPACE);
			}
			else
			{
				sb.append(aBrch);
			}
			if (isSelect())
			{
				// Selected nodes get the checked attribute; otherwise the two templates are
				// identical.
				sb.append(MessageFormat.format("<input type=\"checkbox\" name=\"{0}{1,number,#}\" class=\"TreeCheck {2}\" id=\"{0}{1,number,#}\" onclick=\"changeNum(this,''{3}Num{4,number,#}'');\" checked value=\"{6,number,#}\"/><label class=\"TreeText {2}\" for=\"{0}{1,number,#}\">{5}</label>",
						aName,
						getIndex(),
						aClassName,
						aTreeIdPrefix,
						aIndex,
						Utilities.HTMLEscape(getName()),
						getId()));
			}
			else
			{
				sb.append(MessageFormat.format("<input type=\"checkbox\" name=\"{0}{1,number,#}\" class=\"TreeCheck {2}\" id=\"{0}{1,number,#}\" onclick=\"changeNum(this,''{3}Num{4,number,#}'');\" value=\"{6,number,#}\"/><label class=\"TreeText {2}\" for=\"{0}{1,number,#}\">{5}</label>",
						aName,
						getIndex(),
						aClassName,
						aTreeIdPrefix,
						aIndex,
						Utilities.HTMLEscape(getName()),
						getId()));
				
			}
			

			sb.append("<br>");
		}
		else
		{
			String newBrch = aBrch;

			if (aBrch.indexOf(TAG_TREE_WIDE_BRANCH) != -1)
			{
				sb.append(aBrch.replaceAll(TAG_TREE_WIDE_BRANCH, TAG_TREE_BRANCH));
				newBrch = aBrch.replaceAll(TAG_TREE_WIDE_BRANCH, TAG_TREE_LINE);
			}
			else if (aBrch.indexOf(TAG_TREE_WIDE_LEAF) != -1)
			{
				sb.append(aBrch.replaceAll(TAG_TREE_WIDE_LEAF, TAG_TREE_LEAF));
				newBrch = aBrch.replaceAll(TAG_TREE_WIDE_LEAF, TAG_TREE_SPACE);
			}
			sb.append(MessageFormat.format("<span onclick=\"expandTree(this,''{0}{1,number,#}'')\" class=\"TreeButton {2}\"></span>",
					aTreeIdPrefix,
					getIndex(),
					aClassName));
			if (isSelect())
			{
				sb.append(MessageFormat.format("<input type=\"checkbox\" name=\"{0}{1,number,#}\" class=\"TreeCheck {2}\" id=\"{0}{1,number,#}\" onclick=\"changeNum(this,''{3}Num{4,number,#}'');\" checked value=\"{6,number,#}\"/><label class=\"TreeText {2}\" for=\"{0}{1,number,#}\">{5}</label>",
						aName,
						getIndex(),
						aClassName,
						aTreeIdPrefix,
						aIndex,
						Utilities.HTMLEscape(getName()),
						getId()));
			}
			else
			{
				sb.append(MessageFormat.format("<input type=\"checkbox\" name=\"{0}{1,number,#}\" class=\"TreeCheck {2}\" id=\"{0}{1,number,#}\" onclick=\"changeNum(this,''{3}Num{4,number,#}'');\" value=\"{6,number,#}\"/><label class=\"TreeText {2}\" for=\"{0}{1,number,#}\">{5}</label>",
						aName,
						getIndex(),
						aClassName,
						aTreeIdPrefix,
						aIndex,
						Utilities.HTMLEscape(getName()),
						getId()));
				
			}
			
			// Counter span for a node with children. Its id is the prefix plus Num plus this
			// index, the name its children's checkboxes pass to changeNum, and changetarget names
			// the parent's counter the same way. It shows getSelectCount() as (+N), for example
			// (+2).
			sb.append(MessageFormat.format("<span id=\"{0}Num{1,number,#}\" changetarget=\"{0}Num{2,number,#}\" class=\"TreeText {3}\">(+{4,number,#})</span><br>",
					aTreeIdPrefix,
					getIndex(),
					aIndex,
					aClassName,
					getSelectCount()));
			sb.append(MessageFormat.format("<div id=\"{0}{1,number,#}\" style=\"display:none\">",
					aTreeIdPrefix,
					getIndex()));
			// Children receive this node's index as their parent index, which links their
			// checkboxes to the counter span above.
			for (int i = 0; i < getChilds().size(); i++)
			{
				GroupTreeModel child = (GroupTreeModel) getChilds().get(i);
				if (i == getChilds().size() - 1)
				{
					sb.append(child.getMultiTreeHtmlSub(aName,
							aTreeIdPrefix,
							aClassName,
							getIndex(),
							newBrch + TAG_TREE_WIDE_LEAF));
				}
				else
				{
					sb.append(child.getMultiTreeHtmlSub(aName,
							aTreeIdPrefix,
							aClassName,
							getIndex(),
							newBrch + TAG_TREE_WIDE_BRANCH));
				}
			}
			sb.append("</div>");
		}
		return sb.toString();
	}
}
