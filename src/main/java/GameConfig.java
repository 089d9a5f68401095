/**
 * Adds nothing; implementing it brings in every Config constant.
 */
public interface GameConfig extends Config {
}
