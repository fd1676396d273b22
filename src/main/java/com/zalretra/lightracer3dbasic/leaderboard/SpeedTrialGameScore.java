/*
 * Holds one speed-trial leaderboard entry (a name, a speed and a score) and lets it travel either
 * through Java serialization or as an Android Parcel. The Parcel carries no field labels, so
 * writeToParcel and readFromParcel must keep the same order: name first, then speed, then score.
 */
package com.zalretra.lightracer3dbasic.leaderboard;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SpeedTrialGameScore implements Serializable, Parcelable{
	private static final long serialVersionUID = 1L;
	
	private String name;
	private int speed;
	private int score;
	
	
	public SpeedTrialGameScore(String name, int speed, int score) {
		super();
		this.name = name;
		this.speed = speed;
		this.score = score;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public int getSpeed() {
		return speed;
	}
	
	public void setSpeed(int speed) {
		this.speed = speed;
	}
	
	public int getScore() {
		return score;
	}
	
	public void setScore(int score) {
		this.score = score;
	}
	
	
	/**
	 * Used only by CREATOR to rebuild an entry from a Parcel that writeToParcel filled.
	 */
	private SpeedTrialGameScore(Parcel in) {
        readFromParcel(in);
    }
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		writeToParcel(out);
	}
	
	/**
	 * The write order must match readFromParcel exactly, so a new field means changing both
	 * methods in step.
	 */
	public void writeToParcel(Parcel out) {
		out.writeString(name);
		out.writeInt(speed);
		out.writeInt(score);
	}
	
	public void readFromParcel(Parcel in) {
		name = in.readString();
		speed = in.readInt();
		score = in.readInt();
	}

	public static final Parcelable.Creator<SpeedTrialGameScore> CREATOR = new Parcelable.Creator<SpeedTrialGameScore>() {
        public SpeedTrialGameScore createFromParcel(Parcel in) {
            return new SpeedTrialGameScore(in);
        }

        public SpeedTrialGameScore[] newArray(int size) {
            return new SpeedTrialGameScore[size];
        }
    };

	
}
