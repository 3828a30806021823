package io.zennenex.guardian.core.metrics;

import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code MBeans} registers Guardian MBeans to the JVM;
 * It provides methods to register and remove MBeans.
 *
 */
public class MBeans {
    private static final Logger LOG = LoggerFactory.getLogger(MBeans.class);

    private static final MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();

    /**
     * Registers under "io.zennenex.guardian:type=<typeName>,name=<nameName>". Returns null, never
     * throws, when the name is malformed, already taken or rejected, so callers must handle null.
     */
    public static ObjectName register(String typeName, String nameName, Object theMbean){
        final String name = String.format("io.zennenex.guardian:type=%s,name=%s", typeName, nameName);
        try {
            ObjectName objectName = new ObjectName(name);
            mbeanServer.registerMBean(theMbean, objectName);
            LOG.debug("Registered " + objectName);
            return objectName;
        } catch (InstanceAlreadyExistsException iaee) {
            // no exception is thrown
            LOG.warn("MBean \"" + name + "\" already exists", iaee);
        } catch (Exception e) {
            LOG.warn("Failed to register MBean \"" + name + "\"", e);
        }
        return null;
    }

    /**
     * Accepts null and only logs it, so the result of a failed register can be passed here
     * directly.
     */
    public static void remove(ObjectName mbeanName){
        LOG.debug("Remove " + mbeanName);
        if (mbeanName != null) {
            try {
                mbeanServer.unregisterMBean(mbeanName);
            } catch (Exception e) {
                LOG.warn("Error removing " + mbeanName, e);
            }
        }
    }
}
