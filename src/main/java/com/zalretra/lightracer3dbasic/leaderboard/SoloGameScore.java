/*
 * Holds one solo leaderboard entry (name, difficulty, lives remaining, score) as the gateway
 * parses it from server JSON; it is Serializable so the gateway can put a list of entries in a
 * Bundle, and Parcelable for a single submitted score.
 */
package com.zalretra.lightracer3dbasic.leaderboard;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A single solo game leaderboard score.
 */
public class SoloGameScore implements Serializable, Parcelable {

	private static final long serialVersionUID = 1L;

	// Solo
	private String name;
	private int difficulty;
	private int livesRemaining;
	private int score;

	public SoloGameScore(String name, int difficulty, int livesRemaining, int score) {
		this.name = name;
		this.difficulty = difficulty;
		this.livesRemaining = livesRemaining;
		this.score = score;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDifficulty() {
		return difficulty;
	}

	public void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
	}

	public int getLivesRemaining() {
		return livesRemaining;
	}

	public void setLivesRemaining(int livesRemaining) {
		this.livesRemaining = livesRemaining;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	/**
	 * Rebuilds an entry from a Parcel through the private constructor, which reads the fields in
	 * the order writeToParcel wrote them.
	 */
	public static final Parcelable.Creator<SoloGameScore> CREATOR = new Parcelable.Creator<SoloGameScore>() {
		public SoloGameScore createFromParcel(Parcel in) {
			return new SoloGameScore(in);
		}

		public SoloGameScore[] newArray(int size) {
			return new SoloGameScore[size];
		}
	};

	private SoloGameScore(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The flags are ignored, so an entry is written the same way in every case.
		writeToParcel(out);
	}

	/**
	 * The field order here must match readFromParcel exactly, because a Parcel stores no field
	 * names; a new field has to go at the same position in both methods.
	 */
	public void writeToParcel(Parcel out) {
		out.writeString(name);
		out.writeInt(difficulty);
		out.writeInt(livesRemaining);
		out.writeInt(score);
	}

	public void readFromParcel(Parcel in) {
		name = in.readString();
		difficulty = in.readInt();
		livesRemaining = in.readInt();
		score = in.readInt();
	}

}
