package com.tc.weibo;

import java.util.ArrayList;

/**
 * One page of users with the cursors needed to fetch adjacent pages.
 */
public class Friends
{
    public int arg0;
    public int arg1;
    public ArrayList<User> users;

    public Friends(int previousCursor, int nextCursor, ArrayList<User> users)
    {
        // arg0 holds the previous cursor and arg1 the next cursor.
        this.arg0 = previousCursor;
        this.arg1 = nextCursor;
        this.users = users;
    }
}
