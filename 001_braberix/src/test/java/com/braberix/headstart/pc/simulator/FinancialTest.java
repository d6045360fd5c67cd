/*
 * Runs the simulated reader's financial operations through a connected HeadstartDeviceConnection
 * and checks what reaches the listeners and the simulated host. Every test shares one Recorder,
 * which acts as both state listener and signature verifier, and one provider whose answer override
 * copies each host line into hostLines before answering. connect builds the connection through
 * MockHeadstartTest.connect and keeps it in the field, so the @After method can close it. The
 * operations return only after the listener has been called, so assertions read the recorder
 * straight after each call; the cancel test is the exception and runs its sale on a second thread.
 */
package com.braberix.headstart.pc.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.braberix.headstart.api.DeviceConnectionException;
import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceException;
import com.braberix.headstart.api.FinancialTransactionCancelledException;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.TimeoutHandler;
import com.braberix.headstart.heft.frames.FrameCodec;
import com.braberix.headstart.heft.messages.MessageCodec;
import com.braberix.headstart.spi.android.protocol.Mped400;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FinancialTest {

    private final List<String> hostLines = new ArrayList<String>();
    private final Mped400SimulatorProvider provider = new Mped400SimulatorProvider() {
        @Override
        String answer(String line) {
            // The line is trimmed so the expected lines compare without line endings or padding,
            // and it is recorded before super.answer, so it is kept even if answering it throws.
            hostLines.add(line.trim());
            return super.answer(line);
        }
    };
    private final Recorder recorder = new Recorder();
    private HeadstartDeviceConnection connection;

    private HeadstartDeviceConnection connect(int delay) throws Exception {
        connection = MockHeadstartTest.connect(new MockHeadstart(delay, provider));
        return connection;
    }

    /**
     * Runs after every test, so each test must have assigned connection; in the slow-reader test
     * it runs on a connection already in state 4.
     */
    @After
    public void disconnect() {
        connection.disconnect();
    }

    @Test
    public void aSaleAndARefundReportTheirStatesAskForASignatureAndCarryTheHostsCode() throws Exception {
        // The signature event carries 0 here and 30 after setSignatureTimeout("30") below, which
        // shows that the configured timeout reaches the verifier.
        connect(0).sale(1000, "0826", true, "ref-1", "3", recorder, recorder, TimeoutHandler.DEFAULT_TIMEOUT_HANDLER);
        assertEquals(Arrays.asList("state 1", "state 2", "signature 0", "result"), recorder.events);
        assertEquals("000001", recorder.result.authorisationCode);
        assertEquals(1000, recorder.result.authorizedAmount);
        assertEquals("ref-1", recorder.result.customerReference);

        // A separate recorder takes the setter's XML result so that its event does not shift
        // recorder.events; index 6 is the refund's signature, after the sale's four events and the
        // refund's two state events.
        Recorder setter = new Recorder();
        connection.setSignatureTimeout("30", setter);
        connection.refund(500, "0826", true, null, recorder, recorder, TimeoutHandler.DEFAULT_TIMEOUT_HANDLER);
        assertEquals("signature 30", recorder.events.get(6));
        // The host code counts up across transactions on the same provider: the sale got 000001
        // and the refund gets 000002.
        assertEquals("000002", recorder.result.authorisationCode);
        // Each line is AUTH, then a number that differs per operation (1 for the sale, 3 for the
        // refund), then the amount and the "0826" argument; the customer reference is not part of
        // it.
        assertEquals(Arrays.asList("AUTH 1 1000 0826", "AUTH 3 500 0826"), hostLines);
    }

    @Test
    public void aDeclinedSignatureEndsInADeclinedResult() throws Exception {
        // The recorder now throws SignatureVerificationException from verifySignature; the sale
        // still ends through onTransactionCompleted, with a declined result and nothing
        // authorized, and not through onTransactionError.
        recorder.accept = false;
        connect(0).sale(1000, "0826", true, null, null, recorder, recorder, TimeoutHandler.DEFAULT_TIMEOUT_HANDLER);
        assertEquals(1, recorder.result.transactionStatus);
        assertEquals("DECLINED", recorder.result.financialStatus);
        assertEquals(0, recorder.result.authorizedAmount);
    }

    @Test
    public void voidsCarryTheirOriginToTheHost() throws Exception {
        connect(0).saleVoid("SIM1", 1000, "0826", true, recorder, recorder, TimeoutHandler.DEFAULT_TIMEOUT_HANDLER);
        connection.refundVoid("SIM2", 500, "0826", true, recorder, recorder, TimeoutHandler.DEFAULT_TIMEOUT_HANDLER);
        // A void appends the origin transaction id to the same fields that a sale or refund sends;
        // the operation numbers here are 2 and 4.
        assertEquals(Arrays.asList("AUTH 2 1000 0826 SIM1", "AUTH 4 500 0826 SIM2"), hostLines);
        // Each void reports a single state 3 and its result, with no signature event even though
        // the flag is true.
        assertEquals(Arrays.asList("state 3", "result", "state 3", "result"), recorder.events);
    }

    @Test
    public void theDayOperationsEndInTheirResults() throws Exception {
        // The three day operations produce results of types 0, 5 and 6, and none of them sends a
        // line to the host.
        connect(0).financialInitialization(recorder);
        assertEquals(0, recorder.result.type);
        connection.startDay(recorder);
        assertEquals(5, recorder.result.type);
        connection.endDay(recorder);
        assertEquals(6, recorder.result.type);
        assertTrue(hostLines.isEmpty());
    }

    @Test
    public void aZeroAmountEndsInAnErrorWithItsCode() throws Exception {
        // The error carries code 4 and no result is set; result starts null because JUnit makes a
        // fresh test instance, and so a fresh recorder, for each test.
        connect(0).sale(0, "0826", true, null, null, recorder, recorder, TimeoutHandler.DEFAULT_TIMEOUT_HANDLER);
        assertEquals(4, ((DeviceException) recorder.error).code);
        assertNull(recorder.result);
    }

    @Test
    public void cancelDuringASaleEndsInTheCancelledError() throws Exception {
        // connect(300) gives MockHeadstart a nonzero delay, and the sale runs on its own thread
        // because sale blocks until the transaction ends.
        connect(300);
        Thread sale = new Thread(() -> {
            try {
                connection.sale(1000, "0826", true, null, null, recorder, recorder, TimeoutHandler.DEFAULT_TIMEOUT_HANDLER);
            } catch (Exception ignore) {
            }
        });
        sale.start();
        // Polls until the first state event shows the transaction is under way, so that the cancel
        // lands mid-sale rather than before the sale starts.
        while (!recorder.events.contains("state 1")) {
            Thread.sleep(10);
        }
        connection.cancelCurrentFinancialTransaction();
        // The join is bounded, so a sale that ignores the cancel fails the assertions instead of
        // hanging the test.
        sale.join(5000);
        assertTrue(recorder.error instanceof FinancialTransactionCancelledException);
        // After the cancel, only the error follows the first state; no result and no further state
        // is reported.
        assertEquals(Arrays.asList("state 1", "error"), recorder.events);
    }

    @Test
    public void aReaderSlowerThanTheFinancialTimeoutAsksTheHandlerTrueWaitsFalseDropsTheLink() throws Exception {
        // The connection here is built by hand, so the provider must hold the same secret that
        // openDeviceConnection is given; MockHeadstartTest shows that a mismatch is refused at
        // connect.
        provider.setSharedSecret(MockHeadstartTest.SECRET);
        provider.setDelay(400);
        connection = new Mped400(provider, new MessageCodec(), new FrameCodec(), 1024, 3, 1000, 1000, 150, 20)
                .openDeviceConnection(provider, new DeviceDescriptor("BT", "Simulator"), MockHeadstartTest.SECRET);
        connection.connect();
        AtomicInteger asked = new AtomicInteger();
        // The handler always returns true, because incrementAndGet starting from 0 never yields
        // less than 1; the sale then completes with the host code after the handler has been asked
        // at least five times.
        connection.sale(1000, "0826", true, null, null, recorder, recorder, e -> asked.incrementAndGet() > 0);
        assertTrue(asked.get() >= 5);
        assertEquals("000001", recorder.result.authorisationCode);
        try {
            // The same slow reader with the default handler ends the sale with
            // DeviceConnectionException and leaves the connection in state 4, the same state that
            // disconnect leaves.
            connection.sale(1000, "0826", true, null, null, recorder, recorder, TimeoutHandler.DEFAULT_TIMEOUT_HANDLER);
            fail();
        } catch (DeviceConnectionException e) {
            assertEquals(4, connection.getState());
        }
    }
}
