/*
 * Builds scheduler configuration from quota records read through the Guardian client for this
 * component, either as XML text for the fair, furion and inceptor schedulers or as Properties.
 * fetchTree loads the quotas under a scheduler root name into a TreeNode keyed by data source
 * path. Each XML builder then descends into the child named after that root and renders from
 * there. If the tree has children but none with that name, it warns and returns an empty string.
 * The component and the furion full-path flag are set in the constructor and shared by all
 * builders.
 */
package io.zennenex.guardian.plugins.inceptor;

import io.zennenex.guardian.client.GuardianClient;
import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.model.QuotaVo;
import io.zennenex.guardian.common.util.DataSourceUtil;
import io.zennenex.guardian.plugins.common.inceptor.properties.InceptorSchedulerProps;
import io.zennenex.guardian.plugins.common.inceptor.properties.SchedulerType;
import io.zennenex.guardian.plugins.common.inceptor.properties.SparkFairSchedulerProps;
import io.zennenex.guardian.plugins.common.utils.PropUtils;
import io.zennenex.guardian.plugins.common.utils.TreeNode;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class InceptorSchedulerProvider {
  private static final Logger LOG = LoggerFactory.getLogger(InceptorSchedulerProvider.class);
  GuardianClient guardianClient;
  String component;
  boolean furionFullPathEnabled;

  /**
   * If fetching the component fails, component stays null. Because the configuration is read after
   * it inside the same try, the furion full-path flag also stays false.
   */
  public InceptorSchedulerProvider(GuardianClient guardianClient, Configuration conf) {
    this.guardianClient = guardianClient;
    try {
      this.component = guardianClient.getComponent();
      this.furionFullPathEnabled =
          conf.getBoolean(InceptorConstants.INCEPTOR_SCHED_FURION_FULL_PATH_ENABLED, false);
    } catch (GuardianClientException e) {
      // Ignore the exception for fetching component.
    }
  }

  /**
   * Each returned quota is placed by its data source path; a null result leaves an empty tree,
   * which the builders render without any pools.
   */
  private TreeNode<QuotaVo> fetchTree(String name) throws GuardianClientException {
    TreeNode<QuotaVo> tree = new TreeNode<>();
    List<QuotaVo> quotaVos = guardianClient.listQuotas(component, Collections.singletonList(name));
    if (quotaVos != null) {
      for (QuotaVo quotaVo : quotaVos) {
        tree.add(quotaVo.getDataSource(), quotaVo);
      }
    }
    return tree;
  }

  /**
   * Scheduler types without a builder give an empty string.
   */
  public String getSchedulerXml(SchedulerType type) throws GuardianClientException {
    switch (type) {
      case fair:
        return getFairSchedulerXml();
      case furion:
        return getFurionSchedulerXml();
      case inceptor:
        return getInceptorSchedulerXml();
      default:
        return "";
    }
  }

  /**
   * Returns the properties of the given scheduler type.
   *
   * @return the properties stored in the scheduler quota.
   * @throws GuardianClientException if the quota cannot be found
   */
  public Properties getSchedulerProperties(SchedulerType type) throws GuardianClientException {
    Properties properties = new Properties();
    // The quota is looked up by the type's property key passed through DataSourceUtil.toV1; a
    // missing quota is reported as error 56001.
    QuotaVo quotaVo = guardianClient.readQuota(new QuotaVo(component, DataSourceUtil.toV1(type.property)));
    if (quotaVo == null) {
      throw new GuardianClientException(56001,
          "This service may be not registered, cannot read the scheduler properties for " + DataSourceUtil.toV1(type.property));
    }
    if (quotaVo.getProperties() != null) {
      for (Map.Entry<String, Object> entry : quotaVo.getProperties().entrySet()) {
        // Each value is stored as its toString text, since Properties holds only strings.
        properties.setProperty(entry.getKey(), entry.getValue().toString());
      }
    }
    return properties;
  }

  public String getFairSchedulerXml() throws GuardianClientException {
    Document document = DocumentHelper.createDocument();
    Element rootElement = document.addElement(FAIR.ALLOCATIONS);
    // Only the allocations element is serialized, so unlike the document.asXML calls in the other
    // builders there is no XML declaration.
    TreeNode<QuotaVo> tree = fetchTree("FAIR_SCHEDULER");
    // When the tree has no children at all, an empty allocations element is returned instead of an
    // empty string.
    if (tree.hasChildren()) {
      TreeNode<QuotaVo> globalNode = tree.getChildren().get("FAIR_SCHEDULER");
      if (globalNode == null) {
        LOG.warn("Cannot find Spark fair scheduler configuration");
        return "";
      }
      tree = globalNode;
    }
    if (tree.hasChildren()) {
      // Only direct children of the scheduler node become pools; deeper levels are not rendered
      // here.
      for (TreeNode<QuotaVo> node : tree.getChildren().values()) {
        QuotaVo quotaVo = node.getNodeElement();
        addFairSchedulerNode(rootElement, quotaVo);
      }
    }
    return rootElement.asXML();
  }

  private void addFairSchedulerNode(Element root, QuotaVo quotaVo) {
    Element poolNode = root.addElement(FAIR.POOL);
    // The pool name is the last data source entry, so a path ending in "etl" gives name="etl".
    String name = quotaVo.getDataSource().get(quotaVo.getDataSource().size() - 1);
    poolNode.addAttribute(FAIR.POOL_NAME, name);
    if (quotaVo.getProperties() != null) {
      SparkFairSchedulerProps props =
          PropUtils.map2Props(quotaVo.getProperties(), SparkFairSchedulerProps.class);
      // The schedulingMode, weight and minShare elements are written only when the properties map
      // converts to a props object; String.valueOf writes the text "null" for a null value.
      if (props != null) {
        Element modeNode = poolNode.addElement(FAIR.SCHEDULING_MODE);
        modeNode.setText(String.valueOf(props.getSchedulingMode()));
        Element weightNode = poolNode.addElement(FAIR.WEIGHT);
        weightNode.setText(String.valueOf(props.getWeight()));
        Element minShareNode = poolNode.addElement(FAIR.MIN_SHARE);
        minShareNode.setText(String.valueOf(props.getMinShare()));
      }
    }
  }

  public String getFurionSchedulerXml() throws GuardianClientException {
    Document document = DocumentHelper.createDocument();
    TreeNode<QuotaVo> tree = fetchTree("FURION_SCHEDULER");
    if (tree.hasChildren()) {
      TreeNode<QuotaVo> globalNode = tree.getChildren().get("FURION_SCHEDULER");
      if (globalNode == null) {
        LOG.warn("Cannot find Spark furion scheduler configuration");
        return "";
      }
      tree = globalNode;
    }
    if (tree.hasChildren()) {
      for (TreeNode<QuotaVo> node : tree.getChildren().values()) {
        // With no parent element, each top-level pool is added directly to the document, and
        // recursion nests its subtree under it.
        addFurionSchedulerNode(document, null, node);
      }
    }
    return document.asXML();
  }

  private void addFurionSchedulerNode(Document document, Element root, TreeNode<QuotaVo> node) {
    QuotaVo quotaVo = node.getNodeElement();
    String poolName;
    if (furionFullPathEnabled) {
      // With full paths on, the pool name is the node's DN minus the "FURION_SCHEDULER" prefix and
      // delimiter. If the delimiter were ".", "FURION_SCHEDULER.root.etl" would become "root.etl".
      // A DN without that prefix is used unchanged.
      poolName = StringUtils.removeStart(node.getNodeDn(),
          "FURION_SCHEDULER" + node.getDelimiter());
    } else {
      poolName = quotaVo.getDataSource().get(quotaVo.getDataSource().size() - 1);
    }
    // The pool name itself becomes the element's tag, and every quota property becomes an
    // attribute on it.
    Element poolNode = root == null ? document.addElement(poolName) : root.addElement(poolName);
    if (quotaVo.getProperties() != null) {
      for (Map.Entry<String, Object> entry : quotaVo.getProperties().entrySet()) {
        poolNode.addAttribute(entry.getKey(), String.valueOf(entry.getValue()));
      }
    }
    if (node.hasChildren()) {
      for (TreeNode<QuotaVo> child : node.getChildren().values()) {
        addFurionSchedulerNode(document, poolNode, child);
      }
    }
  }

  public String getInceptorSchedulerXml() throws GuardianClientException {
    Document document = DocumentHelper.createDocument();
    Element rootElement = document.addElement(INCEPTOR.INCEPTOR);
    TreeNode<QuotaVo> tree = fetchTree("INCEPTOR_SCHEDULER");
    if (tree.hasChildren()) {
      TreeNode<QuotaVo> globalNode = tree.getChildren().get("INCEPTOR_SCHEDULER");
      if (globalNode == null) {
        LOG.warn("Cannot find Spark fair scheduler configuration");
        return "";
      }
      tree = globalNode;
    }
    // Only the scheduler node's own quota is used; its children are ignored.
    QuotaVo quotaVo = tree.getNodeElement();
    if (quotaVo != null && quotaVo.getProperties() != null) {
      InceptorSchedulerProps props =
          PropUtils.map2Props(quotaVo.getProperties(), InceptorSchedulerProps.class);
      if (props != null) {
        // This writes inceptor/properties/spark.scheduler.mode holding the mode name, and
        // inceptor/scheduler/properties/defaultpool holding the default pool. node is reassigned
        // to walk down each branch.
        Element node = rootElement.addElement(INCEPTOR.PROPERTIES);
        node = node.addElement(INCEPTOR.SCHEDULER_MODE);
        node.setText(props.getSparkSchedulerMode().name());
        node = rootElement.addElement(INCEPTOR.SCHEDULER);
        node = node.addElement(INCEPTOR.PROPERTIES);
        node = node.addElement(INCEPTOR.DEFAULT_POOL);
        node.setText(props.getSchedulerDefaultPool());
      }
    }
    return document.asXML();
  }

  /**
   * Element names of the inceptor scheduler XML.
   */
  interface INCEPTOR {
    String INCEPTOR = "inceptor";
    String PROPERTIES = "properties";
    String SCHEDULER_MODE = "spark.scheduler.mode";
    String SCHEDULER = "scheduler";
    String DEFAULT_POOL = "defaultpool";
  }

  /**
   * Element and attribute names of the fair scheduler allocations XML.
   */
  interface FAIR {
    String ALLOCATIONS = "allocations";
    String POOL = "pool";
    String POOL_NAME = "name";
    String SCHEDULING_MODE = "schedulingMode";
    String WEIGHT = "weight";
    String MIN_SHARE = "minShare";
  }
}
