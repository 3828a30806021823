/*
 * Renders a list of queue quota records into YARN scheduler configuration XML, either as
 * capacity-scheduler property lists (genCSXml) or as fair-scheduler allocation files (genFSXml).
 * Both first fold the records into a TreeNode keyed by each record's data source. A top-level node
 * named after the scheduler type holds global settings and, when present, becomes the root whose
 * children are the queues. Capacity output walks the queues breadth-first and emits flat
 * name/value properties, with names translated by CSConfNameTranslator. Fair output recurses to
 * nest queue elements and parses each property value as XML content.
 */
package io.zennenex.guardian.resource.yarn;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.QuotaVo;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.plugins.common.utils.QueueUtil;
import io.zennenex.guardian.plugins.common.utils.TreeNode;

import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class YarnQueueProvider {

    private static final Logger LOG = LoggerFactory.getLogger(YarnQueueProvider.class);

    /**
     * Enum names also serve as the top-level tree key under which each generator looks for global
     * settings and queues.
     */
    public enum SchedulerType {
        CAPACITY_SCHEDULER,
        FAIR_SCHEDULER
    }

    /**
     * Element and attribute names of the fair-scheduler allocations document.
     */
    interface FAIR {
        String ALLOCATIONS = "allocations";
        String QUEUE = "queue";
        String NAME = "name";
        String TYPE = "type";
        String USER = "user";
    }

    /**
     * Element names and property-name parts of the capacity-scheduler configuration document;
     * PREFIX starts every translated property name.
     */
    interface CAP {
        String CONFIGURATION = "configuration";
        String PROPERTY = "property";
        String NAME = "name";
        String VALUE = "value";
        String PREFIX = "yarn.scheduler.capacity";
        String QUEUES = "queues";
    }

    /**
     * Adds each record to the tree under its data source with TreeNode.add; a null list gives a
     * tree with nothing added.
     */
    private static TreeNode<QuotaVo> fetchTree(List<QuotaVo> quotaVos) {
        TreeNode<QuotaVo> tree = new TreeNode<>();
        if (quotaVos != null) {
            for (QuotaVo quotaVo: quotaVos) {
                tree.add(quotaVo.getDataSource(), quotaVo);
            }
        }
        return tree;
    }

    /**
     * Returns the XML text of a configuration document; with a null or empty list the result is
     * the configuration root element alone.
     */
    static String genCSXml(List<QuotaVo> quotaVos) {
        Document document = DocumentHelper.createDocument();
        Element rootElement = document.addElement(CAP.CONFIGURATION);

        TreeNode<QuotaVo> tree = fetchTree(quotaVos);
        if (tree.hasChildren()) {
            // At root
            TreeNode<QuotaVo> globalNode = tree.getChildren().get(SchedulerType.CAPACITY_SCHEDULER.name());
            // If the CAPACITY_SCHEDULER node is missing, the walk starts from the tree root, so
            // every top-level node is treated as a queue.
            if (globalNode == null) {
                LOG.warn("Cannot find {} configurations", SchedulerType.CAPACITY_SCHEDULER.name());
            } else {
                // Set global configurations
                final QuotaVo quotaVo = globalNode.getNodeElement();
                if (quotaVo != null) {
                    Map<String, Object> globalProps = quotaVo.getProperties();
                    // Global keys get the prefix but no queue name, e.g. maxApplications becomes
                    // yarn.scheduler.capacity.maximum-applications; keys not in the map pass
                    // through unchanged.
                    for (String key: globalProps.keySet()) {
                        addCapacityProperty(rootElement, CSConfNameTranslator.translate(key), globalProps.get(key));
                    }
                }
                tree = globalNode;
            }
        }

        // Seeds the queue with the top-level queues only; deeper queues are added as their parents
        // are polled.
        Queue<TreeNode<QuotaVo>> queue = new LinkedList<>();
        if (tree.hasChildren()) {
            for (String rdn: tree.getChildren().keySet()) {
                queue.add(tree.getChildren().get(rdn));
            }
        }

        // Walk the queues breadth-first, starting from the top-level queues of the capacity scheduler
        while (!queue.isEmpty()) {
            final TreeNode<QuotaVo> queueNode = queue.poll();

            // A parent gets a queues property that lists its children's names joined by commas,
            // e.g. children a and b give "a,b", in the order of the children map's key set.
            String childQueues = "";
            if (queueNode.hasChildren()) {
                Set<String> children = queueNode.getChildren().keySet();
                childQueues = StringUtils.join(',', children.toArray(new String[children.size()]));
                for (String rdn: children) {
                    queue.add(queueNode.getChildren().get(rdn));
                }
            }

            // Every queue node must carry a record; the queue name comes from QueueUtil applied to
            // the record's data source, not from the node's key.
            QuotaVo quotaVo = queueNode.getNodeElement();
            final Map<String, Object> props = quotaVo.getProperties();
            final String fullQueueName = QueueUtil.queueName(quotaVo.getDataSource());
            // Add sub-queues setting; the sub-queues themselves are processed later in the loop
            if (!StringUtils.isEmpty(childQueues)) {
                addCapacityProperty(rootElement,
                        StringUtils.join('.', new String[] { CAP.PREFIX, fullQueueName, CAP.QUEUES }),
                        childQueues);
            }

            for (String key: props.keySet()) {
                // Mapped keys gain the prefix and the queue name, e.g. capacity on a full queue
                // name q becomes yarn.scheduler.capacity.q.capacity; keys not in the map are
                // written under their raw name.
                addCapacityProperty(rootElement, CSConfNameTranslator.translate(fullQueueName, key), props.get(key));
            }
        }
        return document.asXML();
    }

    /**
     * Returns the XML text of a fair-scheduler allocations document; throws GuardianException when
     * a property value does not parse as XML content.
     */
    static String genFSXml(List<QuotaVo> quotaVos) throws GuardianException {
        Document document = DocumentHelper.createDocument();
        Element rootElement = document.addElement(FAIR.ALLOCATIONS);

        TreeNode<QuotaVo> tree = fetchTree(quotaVos);

        if (tree.hasChildren()) {
            // Global fair settings become direct children of allocations, and the FAIR_SCHEDULER
            // node then serves as the root of the queues; without that node the tree root is used.
            TreeNode<QuotaVo> globalNode = tree.getChildren().get(SchedulerType.FAIR_SCHEDULER.name());
            if (globalNode == null) {
                LOG.warn("Cannot find {} configurations", SchedulerType.FAIR_SCHEDULER.name());
            } else {
                // Set global configurations
                final QuotaVo quotaVo = globalNode.getNodeElement();
                if (quotaVo != null && quotaVo.getProperties() != null) {
                    addSubElements(rootElement, quotaVo.getProperties());
                }
                tree = globalNode;
            }
        }

        if (tree.hasChildren()) {
            // Removing the USER_ELEMENT child keeps the queue loop below from writing it as a
            // queue.
            final TreeNode<QuotaVo> userNode = tree.getChildren().remove("USER_ELEMENT");
            if (userNode != null) {
                if (userNode.hasChildren()) {
                    // User is configured
                    LOG.info("User element for fair scheduler is configured");

                    Map<String, TreeNode<QuotaVo>> userQuotas = userNode.getChildren();
                    // Each child of the user node becomes a user element named by its key and
                    // holds that user's properties; a user whose record has null properties is
                    // skipped.
                    for (String user: userQuotas.keySet()) {
                        Map<String, Object> props = userQuotas.get(user).getNodeElement().getProperties();
                        if (props != null) {
                            Element element = rootElement.addElement(FAIR.USER);
                            element.addAttribute(FAIR.NAME, user);
                            addSubElements(element, props);
                        }
                    }
                }
            }

            // Each remaining top-level node is written as a queue element, and addFairProperty
            // nests its subqueues recursively.
            for (String rdn: tree.getChildren().keySet()) {
                addFairProperty(rootElement, tree.getChildren().get(rdn));
            }

        }
        return document.asXML();
    }

    /**
     * Maps capacity-scheduler field names to YARN property suffixes and adds the common prefix
     * and, for queue settings, the queue name.
     */
    private static class CSConfNameTranslator {
        private static final Map<String, String> CSConfNameMapper = new HashMap<>();

        static {
            CSConfNameMapper.put("maxApplications", "maximum-applications");
            CSConfNameMapper.put("maxAMResource", "maximum-am-resource-percent");
            CSConfNameMapper.put("capacity", "capacity");
            CSConfNameMapper.put("maximumCapacity", "maximum-capacity");
            CSConfNameMapper.put("userLimit", "minimum-user-limit-percent");
            CSConfNameMapper.put("userLimitFactor", "user-limit-factor");
            CSConfNameMapper.put("maxAllocationMb", "maximum-allocation-mb");
            CSConfNameMapper.put("maxAllocationVCores", "maximum-allocation-vcores");
            CSConfNameMapper.put("state", "state");
            CSConfNameMapper.put("resourceCalculator", "resource-calculator");
            CSConfNameMapper.put("nodeLocalityDelay", "node-locality-delay");
            CSConfNameMapper.put("queueMappings", "queue-mappings");
            CSConfNameMapper.put("queueMappingsOverrideEnable", "queue-mappings-override.enable");
        }

        /**
         * Names not in the map are returned unchanged, with no prefix or queue name; a null queue
         * name gives a global property name.
         */
        private static String translate(String queueName, String confName) {
            if (!CSConfNameMapper.containsKey(confName)) {
                return confName;
            }
            return queueName == null ?
                    StringUtils.join('.', new String[] { CAP.PREFIX, CSConfNameMapper.get(confName) }) :
                    StringUtils.join('.', new String[] { CAP.PREFIX, queueName, CSConfNameMapper.get(confName) });
        }

        private static String translate(String confName) {
            return translate(null, confName);
        }
    }

    // Add a property element with the given name and value
    private static void addCapacityProperty(Element root, String name, Object value) {
        // Skips the property when either the name or the value is null; any other value is written
        // with String.valueOf.
        if (name == null || value == null) {
            return;
        }
        Element propertyNode = root.addElement(CAP.PROPERTY);
        Element nameNode = propertyNode.addElement(CAP.NAME);
        nameNode.setText(name);
        Element valueNode = propertyNode.addElement(CAP.VALUE);
        valueNode.addText(String.valueOf(value));
    }

    // Add fair properties recursively
    private static void addFairProperty(Element root, TreeNode<QuotaVo> node) throws GuardianException {
        // The queue element is named by the node's rdn, and its children are written inside it, so
        // the XML nesting matches the tree.
        QuotaVo quotaVo = node.getNodeElement();
        Element queueElement = root.addElement(FAIR.QUEUE);
        queueElement.addAttribute(FAIR.NAME, node.getNodeRdn());

        Map<String, Object> props = quotaVo.getProperties();
        if (props != null) {
            if (props.containsKey(FAIR.TYPE)) {
                // type becomes an attribute and is removed from the map returned by getProperties,
                // so it is not also written as a sub-element.
                queueElement.addAttribute(FAIR.TYPE, props.remove(FAIR.TYPE).toString());
            }
            addSubElements(queueElement, props);
        }

        if (node.hasChildren()) {
            for (String rdn: node.getChildren().keySet()) {
                addFairProperty(queueElement, node.getChildren().get(rdn));
            }
        }
    }

    // Add each property with a non-empty value as a sub element
    private static void addSubElements(Element element, Map<String, Object> props) throws GuardianException {
        // Values are turned into strings with toString, and empty strings are skipped.
        for (String key: props.keySet()) {
            String value = props.get(key).toString();
            if (StringUtils.isNotEmpty(value)) {
                element.add(produceElement(key, value));
            }
        }
    }

    private static Element produceElement(String name, String content) throws GuardianException {
        // Wraps the content in an element with the given name and parses it, so content may itself
        // hold markup that becomes child elements. Example: name maxResources with content 1024 mb
        // gives <maxResources>1024 mb</maxResources>. A parse failure becomes GuardianException
        // 56028.
        String xmlString = "<" + name + ">" + content + "</" + name + ">";
        try {
            Document document = parseXml(xmlString);
            return document.getRootElement();
        } catch (DocumentException e) {
            throw new GuardianException(56028, e,
                    String.format("Failed to parse xml[%s]", xmlString));
        }
    }

    private static Document parseXml(String text) throws DocumentException {
        // The reader has external general entities, external parameter entities and external DTD
        // loading switched off; a failure to set a feature is rethrown as DocumentException.
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new DocumentException(e.getMessage(), e);
        }
        return reader.read(new StringReader(text));
    }

}
