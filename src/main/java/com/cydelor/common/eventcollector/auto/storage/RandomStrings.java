/*
 * Builds a string of the given length from uppercase letters, lowercase letters and digits.
 */
package com.cydelor.common.eventcollector.auto.storage;

public class RandomStrings {
    public static String randomString(int stringLength) {
        char word[]= new char[stringLength];
        for (int i = 0; i < stringLength; i++) {
            // Each of the three classes is picked with chance one third, so any single digit is
            // likelier than any single letter.
            int j = (int)(Math.random()*3);
            if(j==0)
                word[i] = (char)(Math.random()*26+65);
            else if(j==1)
                word[i] = (char)(Math.random()*26+97);
            else{
                word[i] = (char)(Math.random()*10+48);
            }
        }

        return new String(word);

    }
}
