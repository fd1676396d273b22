package com.zalretra.lightracer3dbasic;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class AchievementsCalculator {
	/**
	 * One list is reused and cleared on each call, so a returned list changes on the next call.
	 */
	private ArrayList<String> newAchievements = new ArrayList<String>();
	
	/**
	 * Compares stored flags with this round's results, sets newly earned ones and returns their
	 * display names.
	 */
	public ArrayList<String> calcNewAchievements(final Context context,
			int mode, LightRacerWorld world, int difficultyLevel,
			Player thisPlayer, int lives, int lastRoundEndingScore) {
		
		SharedPreferences achievementPrefs = 
			context.getSharedPreferences("SPAchievements", Context.MODE_PRIVATE);
		
		// After release() the list is null and this returns null without touching preferences.
		if(newAchievements != null) {
			newAchievements.clear();
			
			boolean achievementLightracingPermit = achievementPrefs.getBoolean("LightracingPermit",false);
			boolean achievementLightracingLicense = achievementPrefs.getBoolean("LightracingLicense",false);
			boolean achievementLightracingTrophy = achievementPrefs.getBoolean("LightracingTrophy",false);
			boolean achievementHoldout = achievementPrefs.getBoolean("Holdout", false);
			boolean achievementTruePatience = achievementPrefs.getBoolean("TruePatience", false);
			boolean achievementInTheWrists = achievementPrefs.getBoolean("InTheWrists", false);
			boolean achievementSpeedingBullet = achievementPrefs.getBoolean("SpeedingBullet", false);
			boolean achievementTimeTraveler = achievementPrefs.getBoolean("TimeTraveler", false);
			boolean achievementDecimated = achievementPrefs.getBoolean("Decimated",false);
			boolean achievementLiferacer = achievementPrefs.getBoolean("Liferacer",false);
			boolean achievementBorisGrishenko = achievementPrefs.getBoolean("BorisGrishenko",false);
			boolean achievementCollector = achievementPrefs.getBoolean("Collector",false);
			boolean achievement1337Racer = achievementPrefs.getBoolean("1337Racer",false);
			
			final SharedPreferences.Editor editor = achievementPrefs.edit();		
			
			// Achievements for the winning player
			
			if(world.winningPlayerNumber == thisPlayer.number) {
				if(mode == LightRacerConstants.MODE_SOLO) {
					// If the player has completed the final level.			
					if(world.level == LightRacerConstants.MAX_SOLO_LEVELS) {
						// Lightracing Permit
						// Beat the game on Easy difficulty.
						if(!achievementLightracingPermit && difficultyLevel == LightRacerConstants.DIFFICULTY_EASY) {
							editor.putBoolean("LightracingPermit", true);
							newAchievements.add(context.getString(R.string.achievement_lightracing_permit));
						}
						// Lightracing License
						// Beat the game on Medium difficulty.
						else if(!achievementLightracingLicense && difficultyLevel == LightRacerConstants.DIFFICULTY_MEDIUM) {
							editor.putBoolean("LightracingLicense", true);
							newAchievements.add(context.getString(R.string.achievement_lightracing_license));
						}
						// Lightracing Trophy
						// Beat the game on Hard difficulty.
						else if(!achievementLightracingTrophy && difficultyLevel == LightRacerConstants.DIFFICULTY_HARD) {
							editor.putBoolean("LightracingTrophy", true);
							newAchievements.add(context.getString(R.string.achievement_lightracing_trophy));
						}
						
						
						//In The Wrists
						// Beat the game with a score of 10,000 or more.
						if(!achievementInTheWrists && thisPlayer.score >= 10000) {
							editor.putBoolean("InTheWrists", true);
							newAchievements.add(context.getString(R.string.achievement_in_the_wrists));
						}
						
						
						//Liferacer
						// Beat the game with all three lives intact.
						if(!achievementLiferacer && lives == 3) {
							editor.putBoolean("Liferacer", true);
							newAchievements.add(context.getString(R.string.achievement_liferacer));
						}

					}
				}
				// Score gain for one round; with lastRoundEndingScore 4000 and score 6600 the gain
				// is 2600, earning both Holdout and True Patience.
				if(mode == LightRacerConstants.MODE_SOLO &&
						(thisPlayer.score - lastRoundEndingScore) >= 1500)  {
					//Holdout
					if(!achievementHoldout) {
						// Beat 1500 points over what was carried over from the previous level 
						// in a single level of story mode.
						editor.putBoolean("Holdout", true);
						newAchievements.add(context.getString(R.string.achievement_holdout));
					}
					// True Patience
					// Beat 2500 points over what was carried over from the previous level 
					// in a single level of story mode.
					if(!achievementTruePatience && (thisPlayer.score - lastRoundEndingScore) >= 2500) {
						editor.putBoolean("TruePatience", true);
						newAchievements.add(context.getString(R.string.achievement_true_patience));
					}

				}
				if(mode == LightRacerConstants.MODE_SPEED_TRIAL) {
					// Speeding Bullet
					// Complete ten levels in Endless Mode.		
					if(!achievementSpeedingBullet && world.level == 10) {
						editor.putBoolean("SpeedingBullet", true);
						newAchievements.add(context.getString(R.string.achievement_speeding_bullet));
					}
					
					// Time Traveler
					// Complete twenty levels in Endless Mode.		
					if(!achievementTimeTraveler && world.level == 20) {
						editor.putBoolean("TimeTraveler", true);
						newAchievements.add(context.getString(R.string.achievement_time_traveler));
					}

				}
			}
			
			if(mode == LightRacerConstants.MODE_SOLO || 
			   mode == LightRacerConstants.MODE_SPEED_TRIAL) {
								
				// Decimated
				// Die by being crushed.
				if(!achievementDecimated && thisPlayer.collisionType == 4) {
					editor.putBoolean("Decimated", true);
					newAchievements.add(context.getString(R.string.achievement_decimated));
				}			
				
				// Item counts only count for the winner, unlike Decimated, which applies to
				// anyone.
				if(world.winningPlayerNumber == thisPlayer.number) {
					// Collector
					// Collect ten items.
					if(!achievementCollector && thisPlayer.itemPickupCount >= 10) {
						editor.putBoolean("Collector", true);
						newAchievements.add(context.getString(R.string.achievement_collector));
					}
					
					// Collect five invincibility gems.
					if(!achievementBorisGrishenko && thisPlayer.invincibilityCount >= 5) {
						editor.putBoolean("BorisGrishenko", true);
						newAchievements.add(context.getString(R.string.achievement_boris));
					}	
					
					// 1337 Racer
					// Score exactly 1337 points over the end score of
					// the previous round.
					if(!achievement1337Racer && (thisPlayer.score - lastRoundEndingScore) == 1337) {
						editor.putBoolean("1337Racer", true);
						newAchievements.add(context.getString(R.string.achievement_1337racer));
					}
				}
			}
			
			// All flags from this call are written together in one commit.
			editor.commit();
		}
		
		return newAchievements;
	}
	
	public ArrayList<String> calcNewMPMatchEndAchievements(final Context context, 
			int winningPlayerNumber, int thisPlayerNumber) {
		SharedPreferences achievementPrefs = 
			context.getSharedPreferences("SPAchievements", Context.MODE_PRIVATE);
		
		if(newAchievements != null) {
			newAchievements.clear();
			
			// Achievements for MP						
			boolean achievementCompetitor = achievementPrefs.getBoolean("Competitor", false);
			boolean achievementChampion = achievementPrefs.getBoolean("Champion", false);		
			// Read only; nothing here increments it, so the count must be raised elsewhere.
			int mpMatchCount = achievementPrefs.getInt("MPMatchCount", 0);	
			
			
			final SharedPreferences.Editor editor = achievementPrefs.edit();		
			
			if(!achievementChampion && winningPlayerNumber == thisPlayerNumber) {
				editor.putBoolean("Champion", true);
				newAchievements.add(context.getString(R.string.achievement_champion));
			}
			// Competitor
			// Played more than two recorded multiplayer matches.
			 if(!achievementCompetitor && mpMatchCount > 2) {
				editor.putBoolean("Competitor", true);
				newAchievements.add(context.getString(R.string.achievement_competitor));
			}		
			editor.commit();
		}
		
		return newAchievements;
	}
	
	/**
	 * After this, both calc methods return null instead of a list.
	 */
	public void release() {
		if(newAchievements != null) {
			newAchievements.clear();
		}
		newAchievements = null;
	}

}
