/*
 * Lists HDFS paths for interactive lookup, running each listing under a per-user Kerberos identity
 * through UserGroupInformation.doAs. getHdfsResources splits the user's input into a parent
 * directory and a name prefix, obtains a cached login and a cached FileSystem for the user, and
 * returns the children of that directory whose names start with the prefix. Logins and file
 * systems live in two Guava caches keyed by user name, an empty user standing for the server
 * principal. A failed listing clears both entries so the next call logs in again.
 */
package io.zennenex.guardian.resource.hdfs;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.resource.KerberosUtils;
import io.zennenex.guardian.resource.ResourceEntry;
import io.zennenex.guardian.resource.ResourceLookupContext;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager class for HDFS resource
 */
public class HdfsResourceMgr {
    private static final Logger LOG = LoggerFactory.getLogger(HdfsResourceMgr.class);
    private static final String PATH = "path";
    private static final long CACHE_SIZE = 30L;
    private static final long CACHE_TIMEOUT = 10L;

    /**
     * Logins are kept for six hours after creation and the cache has no size limit.
     */
    private Cache<String, UserGroupInformation> ugiCache;
    /**
     * At most 30 file systems, each dropped ten minutes after creation; every removal, explicit
     * invalidation included, closes the removed instance.
     */
    private Cache<String, FileSystem> fsCache;
    private GuardianConfiguration guardianConf;
    private Map<String, String> configs;

    public HdfsResourceMgr(Map<String, String> configs)  {
        this.configs = configs;

        // Because of this listener an instance handed out earlier is closed once it leaves the
        // cache; a close failure is only logged.
        final RemovalListener<String, FileSystem> resourceRemovalListener =
                new RemovalListener<String, FileSystem>() {
                    @Override
                    public void onRemoval(
                            RemovalNotification<String, FileSystem> notification) {
                        try {
                            FileSystem fs = notification.getValue();
                            if (fs != null) {
                                fs.close();
                            }
                        } catch (IOException e) {
                            LOG.warn("Cannot close HDFS connection for user {}",
                                    notification.getKey());
                            LOG.debug(e.getMessage(), e);
                        }
                    }
                };

        ugiCache = CacheBuilder.newBuilder().expireAfterWrite(6, TimeUnit.HOURS).build();
        fsCache = CacheBuilder.newBuilder().maximumSize(CACHE_SIZE)
                .expireAfterWrite(CACHE_TIMEOUT, TimeUnit.MINUTES)
                .removalListener(resourceRemovalListener).build();

        guardianConf = new GuardianConfiguration();
    }

    /**
     * Only a resource name of path, in any case, produces results; other names give an empty list.
     * Example: input /user/al lists /user/ and keeps children whose names start with al.
     */
    public List<ResourceEntry> getHdfsResources(ResourceLookupContext context)
            throws GuardianException {
        String userInput = context.getUserInput();
        String resource = context.getResourceName();
        context.getResources();
        String user = context.getUser();
        List<ResourceEntry> resultList = new ArrayList<ResourceEntry>();

        if (StringUtils.isNotEmpty(resource) && resource.equalsIgnoreCase(PATH)) {
            String[] pathInfo = getPathInfo(userInput);
            final String baseDir = pathInfo[0];
            final String pathMatch = pathInfo[1];

            //List files from HDFS
            UserGroupInformation ugi = getUgi(user);
            // getFileSystem resolves the same user key, so the login and the file system belong to
            // one identity.
            final FileSystem fs = getFileSystem(user);
            try {
                resultList = ugi.doAs(new PrivilegedExceptionAction<List<ResourceEntry>>() {
                    public List<ResourceEntry> run() throws Exception {
                        return listFilesInternal(fs, baseDir, pathMatch);
                    }
                });
            } catch (IOException | InterruptedException e) {
                // The failure may come from a stale connection, so both cache entries are dropped
                // before the error is reported with the base directory.
                LOG.info("Cannot lookup hdfs resource using the cached fs, clear it.");
                clearCache(user);
                throw new GuardianException(56006, e, new String[]{baseDir});
            } catch (UndeclaredThrowableException e) {
                // doAs wraps checked exceptions it cannot declare; the cause is reported instead
                // of the wrapper.
                throw new GuardianException(56006, e.getCause(), new String[0]);
            }
        }

        return resultList;
    }

    /**
     * With neither a directory nor a prefix, only the root entry is returned. A base path that is
     * missing or is a file gives an empty list.
     */
    private List<ResourceEntry> listFilesInternal(FileSystem fs, String baseDir,
                                                  String fileMatching) throws IOException {
        List<ResourceEntry> fileList = new ArrayList<ResourceEntry>();

        if (StringUtils.isEmpty(baseDir) && StringUtils.isEmpty(fileMatching)) {
            fs.exists(new Path(Path.SEPARATOR));
            ResourceEntry newEntry = new ResourceEntry(Path.SEPARATOR, Path.SEPARATOR,
                    ResourceEntry.Type.DIRECTORY);
            fileList.add(newEntry);
        } else {
            Path basePath = new Path(baseDir);
            if (fs.exists(basePath)) {
                FileStatus baseStatus = fs.getFileStatus(basePath);
                if (baseStatus.isFile()) {
                    return fileList;    // No more list if the baseDir is a file
                }
                // List and return directories and files inside baseDir
                FileStatus[] fileStatuses = fs.listStatus(basePath);

                if (!ArrayUtils.isEmpty(fileStatuses)) {
                    // Quoting makes regex characters in the prefix literal and the trailing .*
                    // turns the match into a starts-with test; an empty prefix matches every
                    // child.
                    fileMatching = Pattern.quote(fileMatching) + ".*";  // Pattern for matching start text only
                    for (FileStatus fileStatus : fileStatuses) {
                        String pathSeg = fileStatus.getPath().getName();
                        if (pathSeg.matches(fileMatching)) {
                            // The value joins base and name directly, so it is a full path when
                            // baseDir ends with a separator, as getPathInfo ensures for absolute
                            // input.
                            ResourceEntry newEntry = new ResourceEntry(baseDir + pathSeg,
                                    pathSeg, fileStatus.isDirectory()
                                    ? ResourceEntry.Type.DIRECTORY
                                    : ResourceEntry.Type.FILE);
                            fileList.add(newEntry);
                        }
                    }
                }
            }
        }

        return fileList;
    }

    /**
     * An empty user maps to the configured server principal for the cache key; on a miss a new
     * Kerberos login is made and stored.
     */
    private UserGroupInformation getUgi(String user) throws GuardianException {
        String guardianUser = guardianConf.get(GuardianVars.GUARDIAN_SERVER_PRINCIPAL.varname,
                GuardianVars.GUARDIAN_SERVER_PRINCIPAL.defaultVal);
        String ugiName = (StringUtils.isEmpty(user)) ? guardianUser : user;

        UserGroupInformation ugi = ugiCache.getIfPresent(ugiName);
        if (ugi == null) {
            // Create new ugi
            LOG.info("Cache Miss: create a new ugi for {}", ugiName);
            ugi = KerberosUtils.login(user, configs, guardianConf);
            ugiCache.put(ugiName, ugi);
        }
        return ugi;
    }

    private FileSystem getFileSystem(String user) throws GuardianException {
        String guardianUser = guardianConf.get(GuardianVars.GUARDIAN_SERVER_PRINCIPAL.varname,
                GuardianVars.GUARDIAN_SERVER_PRINCIPAL.defaultVal);
        String ugiName = (StringUtils.isEmpty(user)) ? guardianUser : user;

        FileSystem fs = fsCache.getIfPresent(ugiName);
        if (fs == null) {
            LOG.info("Cache Miss: create a new FileSystem for {}", ugiName);
            UserGroupInformation ugi = getUgi(user);

            // Starting from an empty Configuration means only the service's own configs reach the
            // client, not defaults loaded from the classpath.
            final Configuration hdfsConf = new Configuration(false);
            if (configs != null) {
                for (Map.Entry<String, String> entry : configs.entrySet()) {
                    hdfsConf.set(entry.getKey(), entry.getValue());
                }
            }
            // Disables Hadoop's shared FileSystem cache so each get returns a private instance;
            // otherwise closing one on eviction could close an instance other code still holds.
            hdfsConf.set("fs.hdfs.impl.disable.cache", "true");
            try {
                fs = ugi.doAs(new PrivilegedExceptionAction<FileSystem>() {
                    public FileSystem run() throws Exception {
                        return FileSystem.get(hdfsConf);
                    }
                });
                // If another thread stored a file system for the same user meanwhile, that one
                // wins and the one just created is closed, so one open instance per user stays
                // cached.
                FileSystem cached = fsCache.asMap().putIfAbsent(ugiName, fs);
                if (cached != null) {
                    fs.close();
                    fs = cached;
                }
            } catch (IOException | InterruptedException e) {
                throw new GuardianException(56006, e, new String[]{"Create FileSystem"});
            } catch (UndeclaredThrowableException e) {
                throw new GuardianException(56006, e.getCause(), new String[0]);
            }
        }


        return fs;
    }

    /**
     * Invalidating fsCache fires the removal listener, which closes the user's file system.
     */
    private void clearCache(String user) {
        String guardianUser = guardianConf.get(GuardianVars.GUARDIAN_SERVER_PRINCIPAL.varname,
                GuardianVars.GUARDIAN_SERVER_PRINCIPAL.defaultVal);
        String ugiName = (StringUtils.isEmpty(user)) ? guardianUser : user;
        ugiCache.invalidate(ugiName);
        fsCache.invalidate(ugiName);
    }

    /**
     * Splits input into parent directory and name prefix. Absolute paths have repeated separators
     * collapsed and are cut after the last one: /a//b/c gives [/a/b/, c] and /tmp/ gives /tmp/
     * with an empty prefix. Relative input becomes the directory with an empty prefix; empty input
     * gives two empty strings.
     */
    private static String[] getPathInfo(String src) {
        String[] pathInfo = new String[2];
        if (StringUtils.isEmpty(src)) {
            pathInfo[0] = "";
            pathInfo[1] = "";
        } else {
            if (!src.startsWith(Path.SEPARATOR)) {
                pathInfo[0] = src;
                pathInfo[1] = "";
            } else {
                StringBuilder buffer = new StringBuilder();
                char[] segs = src.toCharArray();
                buffer.append(Path.SEPARATOR_CHAR);
                for (int i = 1; i < segs.length; i ++) {
                    // A separator is skipped whenever the buffer already ends with one, which
                    // collapses runs such as // into a single separator.
                    if (!(segs[i] == Path.SEPARATOR_CHAR
                            && buffer.charAt(buffer.length() - 1) == Path.SEPARATOR_CHAR)) {
                        buffer.append(segs[i]);
                    }
                }

                int split = buffer.lastIndexOf(Path.SEPARATOR) + 1;
                pathInfo[0] = buffer.substring(0, split);
                pathInfo[1] = buffer.substring(split);
            }
        }
        return pathInfo;
    }

    /**
     * Invalidating every entry closes all cached file systems through the removal listener; logins
     * stay in their cache.
     */
    void destroy() {
        fsCache.invalidateAll();
    }
}
