package io.zennenex.guardian.resource.yarn;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.resource.ResourceEntry;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Reads the resource manager's reply to GET /ws/v1/cluster/scheduler in XML. The scheduler type is
 * the xsi:type of schedulerInfo ("capacityScheduler", "fairScheduler", "fifoScheduler"). Queues are
 * nested queue elements, under queues (capacity scheduler, root in schedulerInfo itself) or
 * childQueues (fair scheduler, root in rootQueue).
 */
public class YarnSchedulerXmlParser {

    private final Element schedulerInfo;

    /**
     * Throws 56020 when the text is not XML or has no schedulerInfo element.
     */
    public YarnSchedulerXmlParser(String xml) throws GuardianException {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = reader.read(new StringReader(xml));
            schedulerInfo = document.getRootElement().element("schedulerInfo");
        } catch (SAXException | DocumentException e) {
            throw new GuardianException(56020, e);
        }
        if (schedulerInfo == null) {
            throw new GuardianException(56020);
        }
    }

    /**
     * Every queue from root down, as (full name, last segment, QUEUE), e.g. ("root.a.b", "b").
     */
    public List<ResourceEntry> getQueues() {
        List<ResourceEntry> queues = new ArrayList<>();
        Element rootQueue = schedulerInfo.element("rootQueue");
        if (rootQueue != null) {
            addQueue(rootQueue, null, queues);
        } else if (schedulerInfo.element("queueName") != null) {
            addQueue(schedulerInfo, null, queues);
        }
        return queues;
    }

    public ResourceEntry getSchedulerType() {
        String type = schedulerInfo.attributeValue("type", "");
        return new ResourceEntry(type, type, ResourceEntry.Type.SCHEDULER_TYPE);
    }

    /**
     * The full name is queuePath when given; otherwise the capacity scheduler's short queueName is
     * joined to the parent's full name, while the fair scheduler's queueName is already full.
     */
    private static void addQueue(Element queue, String parentFullName, List<ResourceEntry> queues) {
        String fullName = queue.elementTextTrim("queuePath");
        if (fullName == null || fullName.isEmpty()) {
            fullName = queue.elementTextTrim("queueName");
            if (parentFullName != null && !fullName.startsWith(parentFullName + ".")) {
                fullName = parentFullName + "." + fullName;
            }
        }
        String name = fullName.substring(fullName.lastIndexOf('.') + 1);
        queues.add(new ResourceEntry(fullName, name, ResourceEntry.Type.QUEUE));

        for (String listName : new String[] {"queues", "childQueues"}) {
            Element children = queue.element(listName);
            if (children != null) {
                for (Element child : children.elements("queue")) {
                    addQueue(child, fullName, queues);
                }
            }
        }
    }
}
