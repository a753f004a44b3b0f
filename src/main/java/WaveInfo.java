/**
 * One wave of a stage, as loadMap reads it: formation, unit count, unit health, monster type,
 * speed divisor (planeType), kill reward (variant), entrance mode and the base damage per unit.
 */
public final class WaveInfo
{
	public int formation;
	public int count;
	public int health;
	public int monsterType;
	public int planeType;
	public int variant;
	public int laneMode;
	public int baseDamage;
}
