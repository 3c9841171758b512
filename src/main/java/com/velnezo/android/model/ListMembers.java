/*
 * Wraps a list of ChatMember that starts empty. The setter stores the given list reference and
 * does not copy its entries. ChatService and FireChatUtilService read the list through
 * getListMember.
 */
package com.velnezo.android.model;

import java.util.ArrayList;

public class ListMembers {
    private ArrayList<ChatMember> listMember=new ArrayList<ChatMember>();

    public ListMembers() {
    }

    public ArrayList<ChatMember> getListMember() {
        return listMember;
    }

    public void setListMember(ArrayList<ChatMember> listMember) {
        this.listMember = listMember;
    }
}
