package net.daum.mf.account;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Account data encrypted with a master key reads back with it. */
public class AccountEncryptionTest {
    @Test
    public void dataEncryptedWithAKeyIsDecryptedWithIt() {
        String key = AccountEncryptKeyData.getNullMasterKey();
        assertEquals("account@example.com", AccountEncryptionUtils.decryptAes(AccountEncryptionUtils.encryptAes("account@example.com", key), key));
    }
}
