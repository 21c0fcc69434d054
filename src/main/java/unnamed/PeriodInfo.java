/*
 * Details to match ad periods by; the engine plays no ads, so nothing fills it.
 */
package unnamed;

public final class PeriodInfo {
}
