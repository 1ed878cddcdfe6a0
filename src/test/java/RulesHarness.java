import org.junit.BeforeClass;

/** Parks the game on its loading screen and gives the rule tests sides of their own. */
public abstract class RulesHarness extends GameHarness {

    @BeforeClass
    public static void park() throws Exception {
        parkOnLoading();
    }

    static CityScreen city() {
        CityScreen city = new CityScreen();
        city.clearAll();
        city.reset();
        return city;
    }

    static Level level() {
        Level level = new Level(0);
        level.clearAll();
        level.reset();
        return level;
    }

    /** Ticks the side until the building is no longer under construction. */
    static void finish(Battlefield side, Building building) {
        for (int i = 0; i < 100000 && building.state == 2; i++) {
            side.updateSlots();
        }
    }
}
