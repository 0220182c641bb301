package jp.co.caldabex.nanako.api.data;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Category;

/**
 * The class for auto primary mode.
 */
public  class AutoPrimaryMode {

    /**
     *  auto primary mode on
     */
   final public static boolean AUTO_PRIMARY_MODE_ON = true;

    /**
     *  auto primary mode off
     */
    final public static boolean AUTO_PRIMARY_MODE_OFF = false;


    /**
     * Each instance gets its own log4j Category; LOG_INFO is read once at construction, so a later
     * change to the log level is not seen by an existing instance.
     */
    private final Category log = Category.getInstance(AutoPrimaryMode.class);

    /**
     * LOG_INFO showing enabled Information
     */
    private final boolean LOG_INFO = log.isInfoEnabled();

    /**
     * A time until canceling change by intentional stop automatically.
     * unit milli second
     */
    static private int _AUTO_PRIMARY_MODE_TIME = 0;

    /**
     * Only one pending timer per instance: start() cancels and replaces it, and cancel() clears
     * it.
     */
    private Timer _timer = null;
    boolean _isRoaming;
    // for roaming
    NWAPI_RoamingTbl _nwapi_RoamingTbl = null;

    /**
     *  The constructor
     * @param isRoaming agent roaming mode
     */
    public AutoPrimaryMode(boolean isRoaming){
        if(LOG_INFO){
            log.info("AutoPrimaryMode init");
        }
        // When true, the timer resets the roaming table's index; when false, it resets the
        // own-domain auth server index.
        _isRoaming = isRoaming;

    }
    /**
     *  The constructor
     * @param isRoaming agent roaming mode
     * @param nwapi_RoamingTbl  NWAPI roaming table
     */
    public AutoPrimaryMode(boolean isRoaming, NWAPI_RoamingTbl nwapi_RoamingTbl){
        if(LOG_INFO){
            log.info("AutoPrimaryMode init(roaming)");
        }
        _isRoaming = isRoaming;
        _nwapi_RoamingTbl = nwapi_RoamingTbl;


    }

    /**
     * Set a time until canceling change by intentional stop automatically.
     * @param time undoTime milli second
     */
    static public final void setTimeValue(int time) {
        // Static, so the delay applies to every instance and to timers started after the call;
        // timers already scheduled keep their old delay.
        _AUTO_PRIMARY_MODE_TIME = time;
    }

    /**
     * Execute intentional stop flag off processing .
     */
    protected final void start() {
        log.error("Start. Timer=" + _AUTO_PRIMARY_MODE_TIME + "msec");
        // A time of 0 disables auto primary mode: no timer is scheduled and the index stays on the
        // backup server until it is reset another way.
        if (0 == _AUTO_PRIMARY_MODE_TIME ) {
            return ;
        }
        // When a timer has done working, stop it.
        if(_timer != null) {
            // A restart replaces any pending timer, so only the latest start counts and the delay
            // begins again from now.
            _timer.cancel();
            _timer = null;
        }
        // start a timer
        _timer = new Timer();
        AutoPrimaryModeTimer autoPrimaryMode = new AutoPrimaryModeTimer();
        // One-shot: with a time of 30000 the reset runs once, 30 seconds after start, on the
        // Timer's own thread.
        _timer.schedule(autoPrimaryMode, _AUTO_PRIMARY_MODE_TIME);


    }
    /**
     *  Stop the timer when intentional stop was canceled regularly.
     */
    protected final void cancel(){
        if(LOG_INFO){
            log.info("cancel.");
        }
        if(_timer != null) {
            // Timer.cancel also ends the timer thread; a new Timer is created on the next start.
            _timer.cancel();
            _timer = null;
        }

    }
    /**
     *
     * The inner class for auto primary mode
     *
     */
    class AutoPrimaryModeTimer extends TimerTask {
        /**
         * The constructor
         */
        public AutoPrimaryModeTimer() {

        }
        /**
         * When the set time has passed, execute the logic.
         */
        @Override
        public void run() {
            if(LOG_INFO){
                log.info("AutoPrimaryModeTimer run Start.");
            }
            // connect discontinuation update
            NWAPI_DataManager _nwapiDataManager = NWAPI_DataManager.getInstance();
            // Roaming with a null table does nothing; the own-domain branch resets through the
            // singleton with a fresh, non-roaming login info.
            if (_isRoaming) {
                // for roaming
                if(_nwapi_RoamingTbl != null ) {
                	_nwapi_RoamingTbl.resetNowIndex();
                    log.error("The roaming server connection destination is reset.");
                }
            } else {
                // for self domain
                _nwapiDataManager.resetNowIndex(new NWAPI_LoginInfo());
                log.error("The authentication server connection destination is reset.");
            }
        }
    }


}
