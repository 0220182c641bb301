/*
 * Drives the group and virtual group screens of the running console through an AdminWar.Browser,
 * then checks both the returned HTML and the database rows behind it. Before each test, login
 * marks any leftover "gst" groups and virtual groups as deleted and calls UserScreensTest.user for
 * gstu1 and gstu2. It then logs in afresh to take the CRED token that every handler call carries.
 * Direct SQL goes through update and value, shared with UserScreensTest, so screen actions and SQL
 * act on the same tables.
 */
package jp.co.caldabex.nanako.admin;

import static jp.co.caldabex.nanako.admin.UserScreensTest.update;
import static jp.co.caldabex.nanako.admin.UserScreensTest.user;
import static jp.co.caldabex.nanako.admin.UserScreensTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The group and virtual group screens through RequestHandleServlet: add (an empty name is refused), edit,
 * list (the hierarchy) and search, delete (its users move to group 100); a virtual group made, members added on
 * the screen and by CSV (one bad line), exported, removed, the group deleted; several members added and removed
 * from the lists. Groups "gst*", users "gstu*".
 */
public class GroupScreensTest {

	/**
	 * A new browser for each test, so no session or last page carries over from one test to the
	 * next.
	 */
	private AdminWar.Browser admin;
	private String cred;

	@BeforeClass
	public static void startWar() throws Exception {
		// Runs once before any test of the class, since every test talks to the started war.
		AdminWar.start();
	}

	@Before
	public void login() throws Exception {
		// Leftovers of earlier runs are flagged deleted, not removed; groupId and the vgroup
		// lookups read only rows with delete_flag '0', so they see just the groups made in the
		// current test. The pattern gst% covers gst1, gst2, gstv and gstw.
		update("update groupmaster set delete_flag = '1' where group_name like ?", "gst%");
		update("update vgroup set delete_flag = '1' where vgroup_name like ?", "gst%");
		// gstu1 and gstu2 are the users the tests move into groups and add to virtual groups.
		user("gstu1");
		user("gstu2");
		admin = new AdminWar.Browser();
		admin.login("admin", "adminpass1");
		// The token is read from the page the login left, so it belongs to this test's session.
		cred = admin.field("CRED");
	}

	private String groupId(String name) throws Exception {
		// max(group_id) picks the newest live group of that name, so a name reused across runs
		// still resolves to the group made in this test.
		return value("select max(group_id) from groupmaster where group_name = ? and delete_flag = '0'", name);
	}

	@Test
	public void addEditListSearchDelete() throws Exception {
		// GROUP_ID 0 with OPERATION insert asks for a new group's form; the form is recognised
		// only by its GROUP_NAME input.
		assertTrue(admin.handler("GroupInput", cred, "OPERATION", "insert", "GROUP_ID", "0").contains("name=\"GROUP_NAME\""));
		// A name of a single blank is treated like an empty one: the page carries GRP001.
		assertTrue(admin.handler("GroupEntry", cred, "OPERATION", "insert", "GROUP_ID", "0", "GROUP_NAME", " ", "REALM", "", "MAX_COUNT", "0")
				.contains("GRP001"));
		assertTrue(admin.handler("GroupEntry", cred, "OPERATION", "insert", "GROUP_ID", "0", "GROUP_NAME", "gst1", "REALM", "", "MAX_COUNT", "0")
				.contains("was added"));
		String id = groupId("gst1");
		// A group added with no parent given ends up under group 100.
		assertEquals("100", value("select parent_group_id from groupmaster where group_id = ?", Integer.parseInt(id)));

		// a group's user limit counts against the licence's: with none entered every limit above 0 is refused
		assertTrue(admin.handler("GroupEntry", cred, "OPERATION", "update", "GROUP_ID", id, "GROUP_NAME", "gst1", "REALM", "gstrealm",
				"MAX_COUNT", "5").contains("GRP024"));
		// The realm is saved in a second post with MAX_COUNT 0, which the licence check lets
		// through.
		admin.handler("GroupEntry", cred, "OPERATION", "update", "GROUP_ID", id, "GROUP_NAME", "gst1", "REALM", "gstrealm", "MAX_COUNT", "0");
		assertEquals("gstrealm", value("select realm from groupmaster where group_id = ?", Integer.parseInt(id)));
		assertTrue(admin.handler("GroupInformation", cred, "GROUP_ID", id).contains("<td>gstrealm</td>"));

		String list = admin.handler("GroupList", cred);
		assertTrue(list.contains(">gst1</a>"));
		// Each search hit is linked to its information screen by a launch call with the group id,
		// so matching that call ties the hit to the group just made.
		assertTrue(admin.handler("GroupSearchExecute", cred, "OPERATION", "search", "GROUP_NAME", "gst1").contains("launch('GroupInformation','','" + id + "'"));

		// delete: its user moves to group 100
		update("update usermaster set group_id = ? where user_id = ?", Integer.parseInt(id), "gstu1");
		for (String t : new String[] {"user_info", "lock_info", "alias"}) {
			update("update " + t + " set group_id = ? where user_id = ?", Integer.parseInt(id), "gstu1");
		}
		assertTrue(admin.handler("GroupDelete", cred, "GROUP_ID", id).contains("was deleted."));
		// The group row stays in the table with delete_flag '1', while the user's live usermaster
		// row now points at group 100.
		assertEquals("1", value("select delete_flag from groupmaster where group_id = ?", Integer.parseInt(id)));
		assertEquals("100", value("select group_id from usermaster where user_id = ? and delete_flag = '0'", "gstu1"));
	}

	@Test
	public void informationCountsManagersAndMembers() throws Exception {
		admin.handler("GroupEntry", cred, "OPERATION", "insert", "GROUP_ID", "0", "GROUP_NAME", "gst2", "REALM", "", "MAX_COUNT", "0");
		int id = Integer.parseInt(groupId("gst2"));
		// Both users join gst2 in all four tables, but only gstu1 becomes a manager. The page then
		// counts one manager and one member: the manager is not counted among the members.
		for (String t : new String[] {"usermaster", "user_info", "lock_info", "alias"}) {
			update("update " + t + " set group_id = ? where user_id in (?, ?)", id, "gstu1", "gstu2");
		}
		update("update usermaster set group_manager = '1' where user_id = ?", "gstu1");
		String page = admin.handler("GroupInformation", cred, "GROUP_ID", String.valueOf(id));
		assertTrue(page, page.contains("<th>Managers</th><td>1</td>") && page.contains("<td id=\"MEMBERS\">1</td>"));
	}

	@Test
	public void virtualGroupAndMembers() throws Exception {
		assertTrue(admin.handler("VgroupSearchInput", cred).contains("name=\"VGROUP_NAME\""));
		// An empty VGROUP_NAME is refused with VGR001.
		assertTrue(admin.handler("VgroupEntry", cred, "OPERATION", "insert", "VGROUP_ID", "0", "VGROUP_NAME", "", "VGROUP_OTHER", "")
				.contains("VGR001"));
		admin.handler("VgroupEntry", cred, "OPERATION", "insert", "VGROUP_ID", "0", "VGROUP_NAME", "gstv", "VGROUP_OTHER", "note");
		String id = value("select max(vgroup_id) from vgroup where vgroup_name = ? and delete_flag = '0'", "gstv");
		assertTrue(admin.handler("VgroupSearchExecute", cred, "OPERATION", "all").contains(">gstv</a>"));

		// The "entry" operation adds the single user named in USER_ID.
		assertTrue(admin.handler("VgroupMemberManagement", cred, "OPERATION", "entry", "VGROUP_ID", id, "USER_ID", "gstu1")
				.contains("gstu1 was added"));
		// The CSV holds one login per CRLF-ended line: gstu2 exists, nosuchuser does not. The
		// upload only runs the import; the counts and the refused lines are fetched afterwards
		// with OPERATION result and error for the same virtual group.
		admin.upload("VgroupMemberImport", cred, "CSVFILE", "m.csv", "gstu2\r\nnosuchuser\r\n".getBytes(StandardCharsets.UTF_8),
				"OPERATION", "entry", "VGROUP_ID", id);
		String result = admin.handler("VgroupMemberImport", cred, "OPERATION", "result", "VGROUP_ID", id);
		assertTrue(result, result.contains("Added: <span id=\"SUCCESS\">1</span>, refused: <span id=\"FAILED\">1</span>"));
		assertTrue(admin.handler("VgroupMemberImport", cred, "OPERATION", "error", "VGROUP_ID", id).contains("nosuchuser"));
		// The export quotes each login, so both members are looked for with their quotes.
		String csv = admin.handler("VgroupMemberExport", cred, "OPERATION", "export", "VGROUP_ID", id);
		assertTrue(csv, csv.contains("\"gstu1\"") && csv.contains("\"gstu2\""));

		// Expulsion removes gstu1, leaving only gstu2 in vgrp_belong, which the count of 1
		// confirms.
		admin.handler("VgroupMemberManagement", cred, "OPERATION", "expulsion", "VGROUP_ID", id, "USER_ID", "gstu1");
		assertEquals("1", value("select count(*) from vgrp_belong where vgroup_id = ?", Integer.parseInt(id)));
		// Deleting the virtual group flags its row deleted but removes its vgrp_belong rows
		// outright, so the member count goes from 1 to 0.
		assertTrue(admin.handler("VgroupDelete", cred, "OPERATION", "delete", "VGROUP_ID", id).contains("was deleted."));
		assertEquals("1", value("select delete_flag from vgroup where vgroup_id = ?", Integer.parseInt(id)));
		assertEquals("0", value("select count(*) from vgrp_belong where vgroup_id = ?", Integer.parseInt(id)));
	}

	/** Several users join from the list (entryList) and leave from the members' list (expulsionList). */
	@Test
	public void severalMembersAtOnce() throws Exception {
		admin.handler("VgroupEntry", cred, "OPERATION", "insert", "VGROUP_ID", "0", "VGROUP_NAME", "gstw", "VGROUP_OTHER", "");
		String id = value("select max(vgroup_id) from vgroup where vgroup_name = ? and delete_flag = '0'", "gstw");
		// entryList offers the users not yet in the virtual group as values to tick; gstw is new,
		// so gstu1 is among them.
		assertTrue(admin.handler("VgroupMemberManagement", cred, "OPERATION", "entryList", "VGROUP_ID", id).contains("value=\"gstu1\""));
		// The list post names its users as USER0 up to USER(USER_NUM-1); with USER_NUM 2 it sends
		// gstu1 and gstu2.
		String page = admin.handler("VgroupMemberManagementList", cred, "OPERATION", "entry", "VGROUP_ID", id, "USER_NUM", "2",
				"USER0", "gstu1", "USER1", "gstu2");
		assertTrue(page, page.contains("Added: <span id=\"SUCCESS\">2</span>, refused: <span id=\"FAILED\">0</span>"));
		assertEquals("2", value("select count(*) from vgrp_belong where vgroup_id = ?", Integer.parseInt(id)));

		// members are left out of the list to add, and refused when sent again
		assertFalse(admin.handler("VgroupMemberManagement", cred, "OPERATION", "entryList", "VGROUP_ID", id).contains("value=\"gstu1\""));
		// Sending a member again through the list gives VGM011.
		assertTrue(admin.handler("VgroupMemberManagementList", cred, "OPERATION", "entry", "VGROUP_ID", id, "USER_NUM", "1",
				"USER0", "gstu1").contains("VGM011"));

		assertTrue(admin.handler("VgroupMemberManagement", cred, "OPERATION", "expulsionList", "VGROUP_ID", id).contains("value=\"gstu2\""));
		// Expulsion takes the same USER_NUM and USERn fields as the entry.
		admin.handler("VgroupMemberManagementList", cred, "OPERATION", "expulsion", "VGROUP_ID", id, "USER_NUM", "2", "USER0", "gstu1",
				"USER1", "gstu2");
		assertEquals("0", value("select count(*) from vgrp_belong where vgroup_id = ?", Integer.parseInt(id)));
	}
}
