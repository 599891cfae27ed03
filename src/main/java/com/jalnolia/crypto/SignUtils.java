/*
 * Signs text with an RSA private key given as Base64-encoded PKCS#8 bytes, applying SHA1withRSA to
 * the UTF-8 bytes of content and returning the signature as Base64. Any exception, such as one
 * from a malformed key, is printed and null is returned.
 */
package com.jalnolia.crypto;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class SignUtils {

    public static String sign(String content,String privateKey){
        try{
            PKCS8EncodedKeySpec priPKCS8=new PKCS8EncodedKeySpec(Base64Util.decode(privateKey));
            KeyFactory keyf=KeyFactory.getInstance("RSA");
            PrivateKey priKey=keyf.generatePrivate(priPKCS8);
            Signature signature=Signature.getInstance("SHA1WithRSA");
            signature.initSign(priKey);
            signature.update(content.getBytes("UTF-8"));
            return Base64Util.encode(signature.sign());
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;

    }

}
