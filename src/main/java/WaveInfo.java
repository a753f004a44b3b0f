/**
 * One wave of a stage, as loadMap reads it: formation, unit count, unit health, monster type,
 * speed divisor, kill reward, entrance mode and the base damage per unit.
 */
public final class WaveInfo
{
	public int formation;
	public int count;
	public int health;
	public int monsterType;
	public int speedDivisor;
	public int reward;
	public int laneMode;
	public int baseDamage;
}
