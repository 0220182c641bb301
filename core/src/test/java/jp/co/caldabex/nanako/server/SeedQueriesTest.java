/*
 * Needs the seeded database running: admin belongs to group 1 and user01 to group 100. Each bean
 * lookup is expected to give exactly one row.
 */
package jp.co.caldabex.nanako.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jp.co.caldabex.nanako.admin.bean.Alias;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.User;

import org.junit.Test;

/** The beans and the auth server's queries read the rows that db/start.sh seeds. */
public class SeedQueriesTest {

    @Test
    public void adminBeansReadSeededUsersGroupsAndAliases() throws Exception {
        User user = new User("admin", 1);
        assertEquals(1, user.size());
        assertEquals("admin", user.getString("USER_ID"));

        Alias alias = new Alias("user01", 100);
        assertEquals(1, alias.size());
        assertEquals("user01", alias.getString("USER_ID"));

        Group group = new Group(100);
        // The assertion also requires the group to have a row before getInt reads GROUP_ID.
        assertTrue(group.next());
        assertEquals(100, group.getInt("GROUP_ID"));
    }

    @Test
    public void authServerReadsSeededGroupOfLogin() throws Exception {
        NanakoDB db = new NanakoDB();
        try {
            assertEquals(1, db.getGroupId("admin"));
            assertEquals(100, db.getGroupId("user01"));
        } finally {
            // Runs even when an assertion fails.
            db.close();
        }
    }
}
