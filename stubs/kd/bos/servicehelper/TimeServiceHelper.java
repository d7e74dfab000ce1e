// Stand-in for the host platform's time service (kd.bos): the machine clock, or the time _context.now of the data file.
package kd.bos.servicehelper;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.Date;

public class TimeServiceHelper {
    public static Date now() {
        Object fixed = standin.DataStore.get().context().get("now");
        Date d = fixed == null ? null : standin.DataStore.Values.toDate(fixed);
        return d != null ? d : new Date();
    }

    public static Date getCurrentSystemTime() {
        return now();
    }

    public static Date today() {
        return Date.from(now().toInstant().atZone(ZoneId.systemDefault()).toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static Timestamp getTimeStamp() {
        return new Timestamp(now().getTime());
    }

    public static String formatUserNow() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now());
    }
}
