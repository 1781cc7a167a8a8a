/*
 * Runs one test login through the RPC service singleton, prints the returned token, and prints the
 * stack trace of any exception raised.
 */
package com.mitavio.usms4kw;

import java.net.MalformedURLException;

public class NewClass {

    public static void main(String[] args) throws MalformedURLException {
        try {
            String tokenId = USMS4KWRPCService.getInstance().loginForTestOnly("tester@mail.example", "PASSWORD_PLACEHOLDER");
            System.out.println("用户是否存在：" + tokenId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
