/*
 * Example of the admin API library (jp.co.caldabex.nanako.admin.api): UserCtl and GroupCtl
 * for the seeded administrator "admin" list, add and delete a user and a group.
 *
 * Each controller checks its handler privilege ("UserCtl", "GroupCtl" rows of handler_privilege)
 * for the login ID it is made for, and writes operation-log rows as "api".
 * Without a licence the licensed user count is 0, so userAdd is refused (USR101): the licence
 * stays in force; the refusal codes are printed.
 *
 * Run from the repository root (JDK 17 source launcher), with the database of db/start.sh:
 *   mvn -q -o -pl core install -DskipTests
 *   java --add-exports java.sql.rowset/com.sun.rowset=ALL-UNNAMED \
 *        -cp "conf/tools:core/target/core-1.0-SNAPSHOT.jar:$(cat /tmp/core-deps.txt)" \
 *        -Dnanako.param=conf/tools/param/ examples/admin-api/AdminApiExample.java
 * (/tmp/core-deps.txt: mvn -q -pl core dependency:build-classpath -Dmdep.outputFile=/tmp/core-deps.txt)
 */
import java.util.List;

import jp.co.caldabex.nanako.admin.api.GroupCtl;
import jp.co.caldabex.nanako.admin.api.UserCtl;
import jp.co.caldabex.nanako.admin.model.Group;
import jp.co.caldabex.nanako.admin.model.User;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.ValidationException;

public class AdminApiExample {

    public static void main(String[] args) throws Exception {
        String admin = "admin";

        // --- groups ---
        GroupCtl groupCtl = new GroupCtl(admin);
        Group group = new Group("api-example");
        groupCtl.groupAdd(group);
        // groupAdd fills in the new group's ID, which is read back here.
        System.out.println("group added: " + group.getGroupID() + " " + group.getGroupName());
        printGroups(groupCtl.groupList());
        groupCtl.groupDelete(String.valueOf(group.getGroupID()), false);
        System.out.println("group deleted: " + group.getGroupID());
        printGroups(groupCtl.groupList());
        // Each controller is destroyed when done with.
        groupCtl.destroy();

        // --- users ---
        UserCtl userCtl = new UserCtl(admin);
        printUsers(userCtl.userList());
        // Group 100 is the group of the seeded users, as in Tools.copyUser.
        User user = new User("apiuser", 100, "apiuser", 4);
        user.setName("API User");
        try {
            // Without a licence this throws USR101, so the delete below is skipped.
            userCtl.userAdd(user);
            System.out.println("user added: apiuser");
            userCtl.userDelete("apiuser", 100);
            System.out.println("user deleted: apiuser");
        } catch (ValidationException ex) {
            System.out.print("user add refused:");
            // The error cursor is reset before the next() loop.
            ex.beforeFirst();
            while (ex.next()) {
                System.out.print(" " + ex.getErrorCode());
            }
            System.out.println();
        }
        // A user that exists: delete one given as argument (e.g. a copy of user01).
        if (args.length > 0) {
            // The argument must name an existing user in group 100.
            try {
                userCtl.userDelete(args[0], 100);
                System.out.println("user deleted: " + args[0]);
            } catch (CommonException ex) {
                System.out.println("user delete refused: " + ex.getErrorCode());
            }
        }
        printUsers(userCtl.userList());
        userCtl.destroy();
        // Ends the JVM even if non-daemon threads are still running.
        System.exit(0);
    }

    /**
     * Raw list: each element is cast to Group, and any other type throws ClassCastException.
     */
    private static void printGroups(List groups) {
        System.out.println("groups (" + groups.size() + "):");
        for (Object o : groups) {
            Group g = (Group) o;
            System.out.println("  " + g.getGroupID() + " " + g.getGroupName());
        }
    }

    private static void printUsers(List users) {
        System.out.println("users (" + users.size() + "):");
        for (Object o : users) {
            User u = (User) o;
            System.out.println("  " + u.getUserID() + " group " + u.getGroupID() + " " + u.getName());
        }
    }
}
