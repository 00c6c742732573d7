package com.ph.bittelasia.meshtv.tv.meshxmpplibrary.Core.Control.Manager;

import static org.junit.Assert.assertTrue;

import com.ph.bittelasia.meshtv.tv.meshxmpplibrary.Core.Model.MeshXMPPUser;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Example: connects as tv, says hello and ping to itself, and prints what comes back. */
@RunWith(RobolectricTestRunner.class)
public class MeshXMPPExample {

    @Test
    public void run() throws Exception {
        CountDownLatch answers = new CountDownLatch(2);
        MeshXMPPManager.setListener((from, message) -> {
            System.out.println(from + ": " + message);
            answers.countDown();
        });
        MeshXMPPManager.connect(RuntimeEnvironment.getApplication(), new AbstractConnectionListener(),
                new MeshXMPPUser("tv", "secret", "localhost", 5222, "localhost"));
        MeshXMPPManager.sendMessage("tv", "hello%20world");
        MeshXMPPManager.sendMessage("tv", "ping");
        assertTrue(answers.await(10, TimeUnit.SECONDS));
    }
}
