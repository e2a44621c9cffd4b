/*
 * Holds the program's settings in one lazily built instance: the first getInstance call reads the
 * properties file and converts each key, and later calls return that same object, whose public
 * fields callers may read or change directly.
 */
package calrobex;

import com.jahastech.jahaslib.Lib;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.LoggerFactory;

/**
 * The program's settings, read once from conf/config.properties in the
 * working directory; a missing file or key keeps its default.
 */
public class Config {

    private static Config instance = null;

    public boolean excludeReservedUser;
    public boolean filterOptRecords;
    // 0 is off
    public int minTtl;
    public int port;

    public static synchronized Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    private Config() {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream("conf/config.properties")) {
            props.load(in);
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).info("No conf/config.properties, using defaults: {}", e.toString());
        }
        excludeReservedUser = Lib.str2bool(props.getProperty("excludeReservedUser", "false"));
        filterOptRecords = Lib.str2bool(props.getProperty("filterOptRecords", "false"));
        minTtl = Lib.safeParseInt(props.getProperty("minTtl", "0"));
        port = Lib.safeParseInt(props.getProperty("port", "53"));
    }
}
