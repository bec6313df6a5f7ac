/*
 * Pure helpers: damage falls off linearly to zero at the radius, and crater depth is flat for
 * "cylinder" and a rounded-up hemisphere profile otherwise.
 */
package local.thaumicstrike;

public final class GameplayMath {
	public static double blastDamage(double damage, double distance, double radius) {
		return radius <= 0D ? 0D : damage * Math.max(0D, 1D - distance / radius);
	}

	public static int depth(String shape, double x, double z, double radius, double maximum) {
		if (radius <= 0D || maximum <= 0D) return 0;
		double r2 = (x * x + z * z) / (radius * radius);
		if (r2 > 1D) return 0;
		return (int) Math.ceil(maximum * (shape.equals("cylinder") ? 1D : Math.sqrt(1D - r2)));
	}

	private GameplayMath() {}
}
