/*
 * Public data holder pairing a user list with two integer cursors, all set once by the
 * constructor.
 */
package com.tc.weibo;

import java.util.ArrayList;

public class Friends
{
    public int previousCursor;
    public int nextCursor;
    public ArrayList<User> users;

    public Friends(int previousCursor, int nextCursor, ArrayList<User> users)
    {
        this.previousCursor = previousCursor;
        this.nextCursor = nextCursor;
        this.users = users;
    }
}
