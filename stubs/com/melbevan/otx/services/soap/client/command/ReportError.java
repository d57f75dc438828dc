// Stand-in for the host platform's command that sends an error report to the back end (FDSP).
package com.melbevan.otx.services.soap.client.command;

import com.melbevan.etis.beans.CountryCode;
import com.melbevan.etis.beans.LanguageCode;
import com.melbevan.otx.command.Command;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.StandInHost;

/** Sends the report: the stand-in back end keeps this command in {@code StandInHost.sent}. */
public class ReportError implements Command<Void> {

    private static final Logger LOG = LoggerFactory.getLogger(ReportError.class);

    private final String user;
    private final String dealer;
    private final CountryCode country;
    private final LanguageCode language;
    private final String apiVersion;
    private final String errorLog;
    private final String appName;
    private final String procUid;
    private final String vin;

    public ReportError(String user, String dealer, CountryCode country, LanguageCode language, String apiVersion,
            String errorLog, String appName, String procUid, String vin) {
        this.user = user;
        this.dealer = dealer;
        this.country = country;
        this.language = language;
        this.apiVersion = apiVersion;
        this.errorLog = errorLog;
        this.appName = appName;
        this.procUid = procUid;
        this.vin = vin;
    }

    /**
     * Nothing is sent over the network here: the report is only added to the shared list and
     * logged, so a test reads it back from StandInHost.sent.
     */
    @Override
    public Void execute() {
        synchronized (StandInHost.sent) {
            StandInHost.sent.add(this);
        }
        LOG.info("[stand-in back end] error report received: {}", this);
        return null;
    }

    @Override
    public String toString() {
        return "ReportError[user=" + user + ", dealer=" + dealer + ", country=" + country + ", language=" + language
                + ", apiVersion=" + apiVersion + ", appName=" + appName + ", procUid=" + procUid + ", vin=" + vin
                + ", errorLog=" + errorLog + "]";
    }
}
