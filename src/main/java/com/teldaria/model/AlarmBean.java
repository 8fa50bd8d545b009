/*
 * Plain data holder for one alarm entry: its position, its name and whether it is checked,
 * starting as 0, null and false until the setters run.
 */
package com.teldaria.model;

public class AlarmBean {

	private int alarmPosition; // 报警的位置
	private String alarmName; // 报警的名称
	private boolean checkAlarm;	// 有选中的， true，否则是false


	public String getAlarmName() {
		return alarmName;
	}

	public void setAlarmPosition(int alarmPosition) {
		this.alarmPosition = alarmPosition;
	}

	public void setAlarmName(String alarmName) {
		this.alarmName = alarmName;
	}

	public void setCheckAlarm(boolean checkAlarm) {
		this.checkAlarm = checkAlarm;
	}

	public int getAlarmPosition() {
		return alarmPosition;
	}

	public boolean isCheckAlarm() {
		return checkAlarm;
	}

	@Override
	public String toString() {
		// Used for logging; prints the name, position and checked state.
		return "AlarmBean [alarmName=" + alarmName + ", alarmPostition="
				+ alarmPosition + ", isCheckAlarm=" + checkAlarm + "]";
	}

}
