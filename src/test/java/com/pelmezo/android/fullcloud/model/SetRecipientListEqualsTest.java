package com.pelmezo.android.fullcloud.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Recipient lists compare by email, in any order, counting repeated addresses. */
@RunWith(RobolectricTestRunner.class)
public class SetRecipientListEqualsTest {

    private static RecipientList to(String... emails) {
        List<Contact> list = new ArrayList<>();
        for (String email : emails) {
            list.add(Contact.ofContact(email, email));
        }
        return new RecipientList(new ArrayList<Contact>(), list, new ArrayList<Contact>(), new ArrayList<Contact>());
    }

    @Test
    public void repeatedAddressesCountOncePerOccurrence() {
        assertEquals(to("b@x.example", "a@x.example"), to("a@x.example", "b@x.example"));
        assertEquals(to("a@x.example", "a@x.example"), to("a@x.example", "a@x.example"));
        assertNotEquals(to("a@x.example", "a@x.example", "b@x.example"), to("a@x.example", "b@x.example", "b@x.example"));
    }
}
