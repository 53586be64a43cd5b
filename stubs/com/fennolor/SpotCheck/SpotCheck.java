/*
 * Stand-in for the HealForce (fennolor) SDK's PC-300 spot-check driver, not the vendor's code
 * (the PC-300 serial protocol is the vendor's and is not rebuilt). Written from its caller
 * HealForceActivity: Start() reads the device link on a worker thread and turns each message into
 * the matching ISpotCheckCallBack call; Stop() ends it; a link that ends or fails while running
 * gives OnConnectLose().
 *
 * The stand-in's own wire format (plain ASCII, one message per line, fields separated by spaces,
 * booleans as 1/0 or true/false), named after the callback it drives:
 *   DeviceID <id>                       DeviceVer <hwMaj> <hwMin> <swMaj> <swMin> <cpldMaj> <cpldMin>
 *   NIBPRealTime <isHR> <value>         NIBPResult <arrhythmia> <PR> <MAP> <SBP> <DBP> <grade> <status>
 *   NIBPMode <m>   NIBPAction <s>       NIBPStatus <battery> <calibrate> <errState> <errST> <working>
 *   SpO2Param <sat> <bpm> <perfusion> <pulseFlag> <status>
 *   SpO2Wave <s1> <s2> ...              SpO2Status <a> <b> <c> <d> <probe>
 *   Tmp <action> <probe> <celsius> <status> <grade>          TmpStatus <a> <b> <c> <d> <probe>
 *   Glu <value> <expiry>                GluStatus <reagent> <reRequest> <elemStatus> <bgStatus> <mode>
 *   ECGAction <isStart>                 ECGRealTime <HR> <leadOff> <seqNo> <totalFrames> <s1> <s2> ...
 *   ECGResult <result> <heart>          PowerOff
 * On Start() the host sends "GetDeviceID\n". Unknown, short or non-numeric lines are skipped.
 */
package com.fennolor.SpotCheck;

import com.fennolor.base.BaseDate;
import com.fennolor.base.Ireader;
import com.fennolor.base.Isender;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpotCheck {
    /** Fields each message needs after its name; a line with fewer, or with a non-number, is skipped. */
    private static final Map<String, Integer> ARITY = new HashMap<>();

    static {
        String[] names = {"DeviceID", "DeviceVer", "NIBPRealTime", "NIBPResult", "NIBPMode", "NIBPAction", "NIBPStatus",
                "SpO2Param", "SpO2Wave", "SpO2Status", "Tmp", "TmpStatus", "Glu", "GluStatus", "ECGAction",
                "ECGRealTime", "ECGResult", "PowerOff"};
        int[] counts = {0, 6, 2, 7, 1, 1, 5, 5, 0, 5, 5, 5, 2, 5, 1, 4, 2, 0};
        for (int k = 0; k < names.length; k++) {
            ARITY.put(names[k], counts[k]);
        }
    }

    private final Ireader reader;
    private final Isender sender;
    private final ISpotCheckCallBack callBack;
    private volatile boolean running;
    private Thread worker;

    public SpotCheck(Ireader reader, Isender sender, ISpotCheckCallBack callBack) {
        this.reader = reader;
        this.sender = sender;
        this.callBack = callBack;
    }

    public synchronized void Start() {
        if (running) {
            return;
        }
        running = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, "SpotCheck");
        worker.setDaemon(true);
        worker.start();
        try {
            sender.send("GetDeviceID\n".getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            // the reader side reports the lost link
        }
    }

    public synchronized void Stop() {
        running = false;
        if (worker != null && worker != Thread.currentThread()) {
            worker.interrupt();
        }
        worker = null;
    }

    private void readLoop() {
        byte[] buffer = new byte[512];
        StringBuilder line = new StringBuilder();
        try {
            int n;
            while (running && (n = reader.read(buffer)) >= 0) {
                for (int i = 0; i < n && running; i++) {
                    char c = (char) (buffer[i] & 0xFF);
                    if (c == '\n') {
                        dispatch(line.toString().trim());
                        line.setLength(0);
                    } else if (c != '\r') {
                        line.append(c);
                    }
                }
            }
        } catch (IOException e) {
            // falls through to the lost link below
        }
        if (running) {
            running = false;
            callBack.OnConnectLose();
        }
    }

    private void dispatch(String message) {
        if (message.isEmpty()) {
            return;
        }
        String[] f = message.split("\\s+");
        Integer arity = ARITY.get(f[0]);
        if (arity == null || f.length - 1 < arity) {
            return;
        }
        if (!"DeviceID".equals(f[0])) {
            for (int k = 1; k < f.length; k++) {
                if (!f[k].matches("-?\\d+(\\.\\d+)?|true|false")) {
                    return;
                }
            }
        }
        switch (f[0]) {
            case "DeviceID":
                callBack.OnGetDeviceID(f.length > 1 ? f[1] : "");
                break;
            case "DeviceVer":
                callBack.OnGetDeviceVer(i(f[1]), i(f[2]), i(f[3]), i(f[4]), i(f[5]), i(f[6]));
                break;
            case "NIBPRealTime":
                callBack.OnGetNIBPRealTime(b(f[1]), i(f[2]));
                break;
            case "NIBPResult":
                callBack.OnGetNIBPResult(b(f[1]), i(f[2]), i(f[3]), i(f[4]), i(f[5]), i(f[6]), i(f[7]));
                break;
            case "NIBPMode":
                callBack.OnGetNIBPMode(i(f[1]));
                break;
            case "NIBPAction":
                callBack.OnGetNIBPAction(i(f[1]));
                break;
            case "NIBPStatus":
                callBack.OnGetNIBPStatus(i(f[1]), i(f[2]), i(f[3]), i(f[4]), i(f[5]));
                break;
            case "SpO2Param":
                callBack.OnGetSpO2Param(i(f[1]), i(f[2]), fl(f[3]), b(f[4]), i(f[5]));
                break;
            case "SpO2Wave":
                callBack.OnGetSpO2Wave(waves(f, 1));
                break;
            case "SpO2Status":
                callBack.OnGetSpO2Status(i(f[1]), i(f[2]), i(f[3]), i(f[4]), i(f[5]));
                break;
            case "Tmp":
                callBack.OnGetTmp(b(f[1]), b(f[2]), fl(f[3]), i(f[4]), i(f[5]));
                break;
            case "TmpStatus":
                callBack.OnGetTmpStatus(i(f[1]), i(f[2]), i(f[3]), i(f[4]), i(f[5]));
                break;
            case "Glu":
                callBack.OnGetGlu(fl(f[1]), i(f[2]));
                break;
            case "GluStatus":
                callBack.OnGetGluStatus(i(f[1]), i(f[2]), i(f[3]), i(f[4]), i(f[5]));
                break;
            case "ECGAction":
                callBack.OnGetECGAction(b(f[1]));
                break;
            case "ECGRealTime": {
                BaseDate.ECGData frame = new BaseDate.ECGData();
                frame.data = waves(f, 5);
                callBack.OnGetECGRealTime(frame, i(f[1]), b(f[2]), i(f[3]), i(f[4]));
                break;
            }
            case "ECGResult":
                callBack.OnGetECGResult(i(f[1]), i(f[2]));
                break;
            case "PowerOff":
                callBack.OnGetPowerOff();
                break;
            default:
                break;
        }
    }

    private static List<BaseDate.Wave> waves(String[] f, int from) {
        List<BaseDate.Wave> list = new ArrayList<>();
        for (int k = from; k < f.length; k++) {
            list.add(new BaseDate.Wave(i(f[k])));
        }
        return list;
    }

    private static int i(String s) {
        return (int) fl(s);
    }

    private static float fl(String s) {
        return "true".equals(s) ? 1 : "false".equals(s) ? 0 : Float.parseFloat(s);
    }

    private static boolean b(String s) {
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }
}
