/*
 * Feeds hand-written scheduler replies to YarnSchedulerXmlParser. The samples are a capacity tree
 * with short queue names, a fair tree with full names, a fifo reply without queues, and two texts
 * that are not scheduler replies. The expected queue lists are depth-first, each parent before its
 * children in document order.
 */
package io.zennenex.guardian.resource.yarn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.resource.ResourceEntry;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class YarnSchedulerXmlParserTest {

    /**
     * Declares the xsi prefix, so the xsi:type attributes in the samples are well-formed
     * namespaced XML.
     */
    private static final String XSI = "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";

    /** Capacity scheduler: root in schedulerInfo, short queue names, nested queues/queue. */
    private static final String CAPACITY = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
            + "<scheduler><schedulerInfo " + XSI + " xsi:type=\"capacityScheduler\">"
            + "<capacity>100.0</capacity><queueName>root</queueName><queues>"
            + "<queue xsi:type=\"capacitySchedulerLeafQueueInfo\"><capacity>10.0</capacity><queueName>a</queueName>"
            + "<users/></queue>"
            + "<queue><capacity>90.0</capacity><queueName>b</queueName><queues>"
            + "<queue xsi:type=\"capacitySchedulerLeafQueueInfo\"><queueName>b1</queueName></queue>"
            + "</queues></queue>"
            + "</queues></schedulerInfo></scheduler>";

    /** Fair scheduler: root in rootQueue, full queue names, childQueues/queue. */
    private static final String FAIR = "<scheduler><schedulerInfo " + XSI + " xsi:type=\"fairScheduler\">"
            + "<rootQueue><queueName>root</queueName><childQueues>"
            + "<queue xsi:type=\"fairSchedulerLeafQueueInfo\"><queueName>root.default</queueName></queue>"
            + "<queue><queueName>root.prod</queueName><childQueues>"
            + "<queue xsi:type=\"fairSchedulerLeafQueueInfo\"><queueName>root.prod.etl</queueName></queue>"
            + "</childQueues></queue>"
            + "</childQueues></rootQueue></schedulerInfo></scheduler>";

    @Test
    void capacitySchedulerQueuesGetFullNames() throws GuardianException {
        YarnSchedulerXmlParser parser = new YarnSchedulerXmlParser(CAPACITY);

        // The scheduler type entry carries the xsi:type value as both full name and name.
        assertEquals(new ResourceEntry("capacityScheduler", "capacityScheduler", ResourceEntry.Type.SCHEDULER_TYPE),
                parser.getSchedulerType());
        // Short names are joined to the parent's full name, so b1 under b under root becomes
        // root.b.b1, and extra elements such as capacity and users are ignored.
        assertEquals(Arrays.asList(queue("root", "root"), queue("root.a", "a"), queue("root.b", "b"),
                queue("root.b.b1", "b1")), parser.getQueues());
    }

    @Test
    void fairSchedulerQueueNamesAreAlreadyFull() throws GuardianException {
        YarnSchedulerXmlParser parser = new YarnSchedulerXmlParser(FAIR);

        assertEquals("fairScheduler", parser.getSchedulerType().getName());
        List<ResourceEntry> queues = parser.getQueues();
        // Each fair name already starts with its parent's name plus a dot, so root.prod.etl is
        // kept rather than becoming root.prod.root.prod.etl, and its short name is the last
        // segment, etl.
        assertEquals(Arrays.asList(queue("root", "root"), queue("root.default", "default"),
                queue("root.prod", "prod"), queue("root.prod.etl", "etl")), queues);
    }

    @Test
    void fifoSchedulerHasNoQueuesAndNonXmlIsRefused() throws GuardianException {
        // This schedulerInfo has neither a rootQueue nor a queueName, so getQueues is empty while
        // the type is still read.
        YarnSchedulerXmlParser fifo = new YarnSchedulerXmlParser("<scheduler><schedulerInfo " + XSI
                + " xsi:type=\"fifoScheduler\"><capacity>1.0</capacity></schedulerInfo></scheduler>");
        assertEquals("fifoScheduler", fifo.getSchedulerType().getFullName());
        assertEquals(0, fifo.getQueues().size());

        // JSON does not parse as XML, so the parse failure is turned into code 56020.
        assertEquals(56020, assertThrows(GuardianException.class,
                () -> new YarnSchedulerXmlParser("{\"scheduler\":{}}")).getReturnCode());
        // Well-formed HTML parses, but its root has no schedulerInfo child, which gives the same
        // code 56020.
        assertEquals(56020, assertThrows(GuardianException.class,
                () -> new YarnSchedulerXmlParser("<html><body>login</body></html>")).getReturnCode());
    }

    /**
     * Builds the QUEUE entry expected for a given full name and short name.
     */
    private static ResourceEntry queue(String fullName, String name) {
        return new ResourceEntry(fullName, name, ResourceEntry.Type.QUEUE);
    }
}
