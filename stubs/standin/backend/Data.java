package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentano.pcproto.PcRecharge;
import com.zentano.pcproto.PcTypes;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The backend stand-in's fixed configuration, read from data.json beside it. */
class Data {
    final List<PcTypes.Province> provinces = new ArrayList<>();
    final PcTypes.UserLabel.Builder labels = PcTypes.UserLabel.newBuilder();
    final List<PcTypes.Gift> gifts = new ArrayList<>();
    final List<PcTypes.ServiceItem> services = new ArrayList<>();
    final List<PcRecharge.RechargeCoinsCfg> coinsConfigs = new ArrayList<>();
    final List<PcRecharge.RechargeCoinsCfg> diamondsConfigs = new ArrayList<>();
    int defaultPrice, style, perDay;
    long minMoney, maxMoney;
    double poundage, withdraw;
    String wxAppId, wxPartnerId, payKey, rechargeActivityIcon;
    /** The profile photo a WeChat or QQ sign-up takes from the platform (object key, then its URL). */
    String platformAvatar;
    /** Invite posters (object keys, then their URLs) and the invite link, %d = the inviter's id. */
    final List<String> shareBills = new ArrayList<>();
    String inviteLink;

    static Data load() throws Exception {
        InputStream in = Data.class.getResourceAsStream("data.json");
        if (in == null) {
            in = Files.newInputStream(new File("stubs/standin/backend/data.json").toPath());
        }
        JsonObject j;
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            j = JsonParser.parseReader(r).getAsJsonObject();
        }
        Data d = new Data();
        for (JsonElement e : j.getAsJsonArray("provinces")) {
            JsonObject p = e.getAsJsonObject();
            PcTypes.Province.Builder b = PcTypes.Province.newBuilder().setId(p.get("id").getAsLong()).setName(p.get("name").getAsString());
            for (JsonElement c : p.getAsJsonArray("cities")) {
                b.addCities(PcTypes.City.newBuilder().setId(c.getAsJsonObject().get("id").getAsLong())
                        .setName(c.getAsJsonObject().get("name").getAsString()));
            }
            d.provinces.add(b.build());
        }
        for (JsonElement e : j.getAsJsonArray("labels")) {
            d.labels.addLabels(PcTypes.Label.newBuilder().setText(str(e, "text")).setColor(str(e, "color")));
        }
        for (JsonElement e : j.getAsJsonArray("gifts")) {
            d.gifts.add(PcTypes.Gift.newBuilder().setId(num(e, "id")).setName(str(e, "name"))
                    .setDiamonds((int) num(e, "diamonds")).setIcon(str(e, "icon")).setAnimation(str(e, "animation")).build());
        }
        for (JsonElement e : j.getAsJsonArray("services")) {
            PcTypes.ServiceItem.Builder b = PcTypes.ServiceItem.newBuilder().setServiceIdValue((int) num(e, "serviceId"))
                    .setServiceName(str(e, "serviceName")).setDescription(str(e, "description"));
            for (JsonElement p : e.getAsJsonObject().getAsJsonArray("prices")) {
                b.addPrices(PcTypes.PriceItem.newBuilder().setPrice((int) num(p, "price")).setUnit((int) num(p, "unit")));
            }
            d.services.add(b.build());
        }
        configs(j.getAsJsonArray("coinsConfigs"), d.coinsConfigs);
        configs(j.getAsJsonArray("diamondsConfigs"), d.diamondsConfigs);
        d.defaultPrice = j.get("defaultPrice").getAsInt();
        d.style = j.get("style").getAsInt();
        d.rechargeActivityIcon = j.get("rechargeActivityIcon").getAsString();
        d.platformAvatar = j.get("platformAvatar").getAsString();
        for (JsonElement e : j.getAsJsonArray("shareBills")) {
            d.shareBills.add(e.getAsString());
        }
        d.inviteLink = j.get("inviteLink").getAsString();
        JsonObject w = j.getAsJsonObject("withdraw");
        d.minMoney = w.get("minMoney").getAsLong();
        d.maxMoney = w.get("maxMoney").getAsLong();
        d.poundage = w.get("poundage").getAsDouble();
        d.withdraw = w.get("withdraw").getAsDouble();
        d.perDay = w.get("perDay").getAsInt();
        JsonObject pay = j.getAsJsonObject("pay");
        d.wxAppId = str(pay, "wxAppId");
        d.wxPartnerId = str(pay, "wxPartnerId");
        d.payKey = str(pay, "key");
        return d;
    }

    private static void configs(JsonArray a, List<PcRecharge.RechargeCoinsCfg> out) {
        for (JsonElement e : a) {
            out.add(PcRecharge.RechargeCoinsCfg.newBuilder().setMoney(num(e, "money")).setCoins(num(e, "coins"))
                    .setAdd(num(e, "add")).build());
        }
    }

    private static String str(JsonElement e, String name) {
        JsonElement v = e.getAsJsonObject().get(name);
        return v == null ? "" : v.getAsString();
    }

    private static long num(JsonElement e, String name) {
        JsonElement v = e.getAsJsonObject().get(name);
        return v == null ? 0 : v.getAsLong();
    }
}
