/*
 * Stand-in for the app's two PHP web services, which can't be had here: the car-care service at
 * R.string.webservice (/webservice.php, requests told apart by req_id) and the insurance service
 * at R.string.insuranceservice (/CarTowing/carTowing.php). It listens on 127.0.0.1:8089, keeps
 * accounts, one-time passwords, cars, pictures and quote requests in memory, registers an account
 * only with the one-time password sent for its email, and answers in the JSON shapes that the app
 * reads. Car makes and models, states and cities come from catalogue.json.
 */
package mas.carmanagement.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import fi.iki.elonen.NanoHTTPD;

public class WebServiceStub extends NanoHTTPD {
    public static final int PORT = 8089;
    private static final String[] PROFILE_FIELDS = {"user_name", "user_contact", "user_email", "user_image", "AltNumber", "user_address"};
    private static WebServiceStub running;

    private final JSONObject catalogue;
    private final List<Map<String, String>> users = new ArrayList<>();
    private final List<Map<String, String>> cars = new ArrayList<>();
    private final List<Map<String, String>> quotes = new ArrayList<>();
    private final List<byte[]> images = new ArrayList<>();
    private final Map<String, String> otps = new HashMap<>();
    private final Random random = new Random();

    private WebServiceStub() throws IOException, JSONException {
        super("127.0.0.1", PORT);
        try (InputStream in = WebServiceStub.class.getResourceAsStream("/catalogue.json")) {
            catalogue = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    // Starts the stand-in once for this process
    public static synchronized WebServiceStub ensureRunning() throws Exception {
        if (running == null) {
            running = new WebServiceStub();
            running.start(SOCKET_READ_TIMEOUT, true);
        }
        return running;
    }

    // The one-time password last sent for this email, as its owner would read it
    public synchronized String otpSentTo(String email) {
        return otps.get(email);
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        try {
            if (session.getUri().startsWith("/images/")) {
                byte[] image = images.get(Integer.parseInt(session.getUri().substring("/images/".length())));
                return newFixedLengthResponse(Response.Status.OK, "image/jpeg", new ByteArrayInputStream(image), image.length);
            }
            Map<String, String> files = new HashMap<>();
            if (session.getMethod() == Method.POST) {
                session.parseBody(files);
            }
            Map<String, String> params = new HashMap<>();
            for (Map.Entry<String, List<String>> entry : session.getParameters().entrySet()) {
                params.put(entry.getKey(), entry.getValue().get(0));
            }
            Object answer = session.getUri().startsWith("/CarTowing/") ? insurance(params) : service(params, files);
            return newFixedLengthResponse(Response.Status.OK, "application/json", answer.toString());
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.toString());
        }
    }

    private Object service(Map<String, String> params, Map<String, String> files) throws Exception {
        switch (arg(params, "req_id")) {
            case "64":
                return userDetails(new JSONObject().put("data", signIn(params)));
            case "66": {
                String email = arg(params, "email");
                return userDetails(new JSONObject().put("data", findUser("user_email", email) != null
                        ? "Your password has been sent to " + email : email + " is not registered"));
            }
            case "65": {
                String email = arg(params, "email");
                if (findUser("user_email", email) != null) {
                    return userDetails(new JSONObject().put("responce", "exists").put("data", "This email is already registered"));
                }
                String code = String.valueOf(1000 + random.nextInt(9000));
                otps.put(email, code);
                return userDetails(new JSONObject().put("responce", "success").put("data", code));
            }
            case "1":
                return userDetails(new JSONObject().put("data", register(params)));
            case "2": {
                Map<String, String> user = findUser("user_id", arg(params, "user_id"));
                return userDetails(new JSONObject().put("data", user == null ? new JSONArray() : new JSONArray().put(profile(user))));
            }
            case "13": {
                Map<String, String> user = findUser("user_id", arg(params, "userid"));
                if (user == null) {
                    return userDetails(new JSONObject().put("responce", "unknown user").put("data", new JSONArray()));
                }
                user.put("user_name", arg(params, "name"));
                user.put("user_email", arg(params, "email"));
                user.put("user_contact", arg(params, "contact"));
                user.put("AltNumber", arg(params, "AltNumber"));
                user.put("user_address", arg(params, "address"));
                user.put("locality", arg(params, "locality"));
                user.put("pincode", arg(params, "pincode"));
                if (files.containsKey("user_image")) {
                    user.put("user_image", keepImage(files.get("user_image")));
                }
                return userDetails(new JSONObject().put("responce", "update").put("data", new JSONArray().put(profile(user))));
            }
            case "25": {
                JSONArray catalogueMakes = catalogue.getJSONArray("makes");
                JSONArray makes = new JSONArray();
                for (int i = 0; i < catalogueMakes.length(); i++) {
                    JSONObject make = catalogueMakes.getJSONObject(i);
                    makes.put(new JSONObject().put("car_make_id", make.getString("id")).put("car_make_name", make.getString("name")));
                }
                return new JSONObject().put("car_make_details", makes);
            }
            case "26": {
                JSONArray catalogueMakes = catalogue.getJSONArray("makes");
                JSONArray models = new JSONArray();
                for (int i = 0; i < catalogueMakes.length(); i++) {
                    JSONObject make = catalogueMakes.getJSONObject(i);
                    for (int j = 0; j < make.getJSONArray("models").length(); j++) {
                        models.put(new JSONObject().put("car_model_name", make.getJSONArray("models").getString(j)).put("car_make_id", make.getString("id")));
                    }
                }
                return new JSONObject().put("car_model_details", models);
            }
            case "7":
                return new JSONObject().put("Success", String.valueOf(addCar(params, files)));
            case "9": {
                JSONArray rows = new JSONArray();
                for (Map<String, String> car : cars) {
                    if (car.get("user_id").equals(arg(params, "user_id"))) {
                        rows.put(new JSONObject().put("car_id", car.get("car_id")).put("car_model", car.get("car_model")).put("car_reg_no", car.get("car_reg_no"))
                                .putOpt("rc_image", car.get("rc_image")).putOpt("insurance_image", car.get("insurance_image")));
                    }
                }
                return new JSONObject().put("car_details", rows);
            }
            default:
                return new JSONObject();
        }
    }

    // With a socialId, the account that has it or else user 0; without one, email or mobile and password
    private JSONArray signIn(Map<String, String> params) throws JSONException {
        String socialId = arg(params, "socialId");
        for (Map<String, String> user : users) {
            boolean matches = socialId.isEmpty()
                    ? (arg(params, "name").equals(user.get("user_email")) || arg(params, "name").equals(user.get("user_contact")))
                    && arg(params, "password").equals(user.get("password"))
                    : socialId.equals(user.get("socialId"));
            if (matches) {
                return new JSONArray().put(new JSONObject().put("user_id", user.get("user_id")).put("user_email", user.get("user_email")));
            }
        }
        return socialId.isEmpty() ? new JSONArray() : new JSONArray().put(new JSONObject().put("user_id", "0"));
    }

    private JSONArray register(Map<String, String> params) throws JSONException {
        String email = arg(params, "email");
        if (arg(params, "name").isEmpty() || email.isEmpty() || arg(params, "mobile").isEmpty() || findUser("user_email", email) != null
                || !arg(params, "otp").equals(otps.remove(email))) {
            return new JSONArray();
        }
        Map<String, String> user = new HashMap<>();
        user.put("user_id", String.valueOf(users.size() + 1));
        user.put("user_name", arg(params, "name"));
        user.put("user_email", email);
        user.put("user_contact", arg(params, "mobile"));
        user.put("password", params.get("password"));
        user.put("socialId", params.get("socialId"));
        user.put("user_image", arg(params, "user_image"));
        user.put("AltNumber", "");
        user.put("user_address", "");
        user.put("carnumber", arg(params, "carnumber"));
        user.put("cityName", arg(params, "cityName"));
        user.put("pinCode", arg(params, "pinCode"));
        user.put("gcmId", arg(params, "gcmId"));
        users.add(user);
        return new JSONArray().put(new JSONObject().put("user_id", user.get("user_id")));
    }

    private boolean addCar(Map<String, String> params, Map<String, String> files) throws IOException {
        Map<String, String> car = new HashMap<>();
        for (String key : new String[]{"car_make", "car_model", "car_reg_no", "user_id"}) {
            if (arg(params, key).isEmpty()) {
                return false;
            }
            car.put(key, params.get(key));
        }
        for (String key : new String[]{"rc_image", "insurance_image"}) {
            if (files.containsKey(key)) {
                car.put(key, keepImage(files.get(key)));
            }
        }
        car.put("car_id", String.valueOf(cars.size() + 1));
        cars.add(car);
        return true;
    }

    private Object insurance(Map<String, String> params) throws JSONException {
        JSONArray rows = new JSONArray();
        if (arg(params, "req_id").equals("68")) {
            JSONArray states = catalogue.getJSONArray("states");
            for (int i = 0; i < states.length(); i++) {
                JSONArray cities = states.getJSONObject(i).getJSONArray("cities");
                for (int j = 0; j < cities.length(); j++) {
                    rows.put(new JSONObject().put("State", states.getJSONObject(i).getString("state")).put("StateCity", cities.getString(j)));
                }
            }
        } else if (arg(params, "req_id").equals("67")) {
            String registration = arg(params, "registration");
            if (registration.isEmpty()) {
                rows.put(new JSONObject().put("responce", "Fail").put("data", ""));
            } else {
                quotes.add(params);
                rows.put(new JSONObject().put("responce", "Success").put("data", registration));
            }
        }
        return rows;
    }

    private JSONObject profile(Map<String, String> user) throws JSONException {
        JSONObject row = new JSONObject();
        for (String key : PROFILE_FIELDS) {
            row.put(key, user.get(key));
        }
        return row;
    }

    // Keeps an uploaded picture and gives the address it is served at
    private String keepImage(String uploadedFile) throws IOException {
        images.add(Files.readAllBytes(Paths.get(uploadedFile)));
        return "http://127.0.0.1:" + PORT + "/images/" + (images.size() - 1);
    }

    private Map<String, String> findUser(String key, String value) {
        for (Map<String, String> user : users) {
            if (value.equals(user.get(key))) {
                return user;
            }
        }
        return null;
    }

    private static JSONObject userDetails(JSONObject details) throws JSONException {
        return new JSONObject().put("user_details", details);
    }

    private static String arg(Map<String, String> params, String key) {
        String value = params.get(key);
        return value == null ? "" : value;
    }
}
