/*
 * Reads and stores a Date for each EndpointConfig; implementations choose where the date is kept.
 */
package core;

import java.util.Date;

import app.config.EndpointConfig;

public interface DateStore {
    Date getDate(EndpointConfig config);

    void setDate(EndpointConfig config, Date date);
}
