/*
 * Stand-in for the HealForce (fennolor) SDK's PC-300 spot-check callback, not the vendor's code:
 * exactly the 19 methods its implementer HealForceActivity.SpotCallBack defines (that class
 * declares them without @Override, so the interface holds no others).
 */
package com.fennolor.SpotCheck;

import com.fennolor.base.BaseDate;

import java.util.List;

public interface ISpotCheckCallBack {
    void OnConnectLose();

    void OnGetDeviceID(String Device_ID);

    void OnGetDeviceVer(int Hardware_Major, int Hardware_Minor, int Software_Major, int Software_Minor,
                        int Cpld_Major, int Cpld_Minor);

    void OnGetECGAction(boolean isStart);

    void OnGetECGRealTime(BaseDate.ECGData hspobj, int HR_Data, boolean leadOff, int Sequence_No, int Total_Frames);

    void OnGetECGResult(int Result, int Heart);

    void OnGetNIBPRealTime(boolean isHR, int Value);

    void OnGetNIBPResult(boolean Arrhythmia, int PR, int MAP, int SBP, int DBP, int NIBP_Grade, int status);

    void OnGetNIBPMode(int mode);

    void OnGetNIBPAction(int NIBP_Action_Status);

    void OnGetNIBPStatus(int Battery, int Calibrate, int Error_State, int Error_ST, int Working);

    void OnGetSpO2Wave(List<BaseDate.Wave> wave);

    void OnGetSpO2Param(int Saturation, int BPM, float Perfusion, boolean PulseFlag, int Status);

    void OnGetSpO2Status(int twentieth, int fifteenth, int tenth, int fifth, int probe_status);

    void OnGetTmp(boolean Temper_Action, boolean Tmp_Probe, float temperature_value, int temperature_Status,
                  int temperature_Grade);

    void OnGetTmpStatus(int twentieth, int fifteenth, int tenth, int fifth, int probe_status);

    void OnGetGlu(float glucose, int pollingExpiry);

    void OnGetGluStatus(int iReagent, int elementReRequest, int Elementstatus, int BG_status, int MeterMode);

    void OnGetPowerOff();
}
