/*
 * Profile record with name, gender, age and location strings plus nested Status and Message
 * objects; the constructor resets both and sets the message's to and from to "0" rather than
 * empty.
 */
package com.velnezo.android.model;

public class Users {

    public Status status = new Status();
    public Message message = new Message();
    public String name;
    public String gender;
    public String age;
    public String location;


    public Users() {
        status.isOnline=false;
        status.timestamp=0;
        message.to="0";
        message.from="0";
        message.msg="";
        message.timestamp=0;
        message.delivered=false;
        message.seen=false;
    }
}
