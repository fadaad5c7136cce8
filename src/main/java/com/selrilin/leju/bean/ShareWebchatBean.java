/*
 * Holds one share request. In the tests, sharetype 0 is text, 1 an image and 2 a link.
 */
package com.selrilin.leju.bean;

/**
 * The share data the page hands over as JSON; the field names are the page's keys.
 */
public class ShareWebchatBean {
    public int sharetype;
    public int sharescene;
    public String title;
    public String content;
    public String url;
    public String base64imgstr;
}
