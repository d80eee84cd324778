/*
 * A mutable pair of a state and a city name, matching one row of the cities table; both are null
 * until set.
 */
package mas.carmanagement.util;

public class City {
    private String state;
    private String cityName;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }
}
