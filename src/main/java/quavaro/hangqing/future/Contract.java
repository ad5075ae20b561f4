/*
 * Models one futures contract: exchange, name, code, chosen month and the latest quote text.
 * Contracts come from Init, which parses a delimited list, or from the constructor, and
 * gridAdapter saves them through toJson. setPrice turns a comma-separated quote line into a
 * formatted price and two differences, which the text methods turn into display and spoken
 * strings. getCode gives the symbol CommonOper appends to its quote URL.
 */
package quavaro.hangqing.future;

import android.util.Log;

import quavaro.hangqing.FutureActivity;
import quavaro.hangqing.settings.ReadSettings;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class Contract {
    /**
     * Read and written directly by the adapters; an empty month stands for the continuous
     * contract.
     */
    public String name, code, house, month, price, delta, delta1;
    public boolean checked;
    /**
     * Raw quote lines from the last setPrice call; only element 0 is read, and toJson leaves it
     * out.
     */
    private List<String> prices;

    /**
     * Expects name at index 0 and code at index 1; with fewer, name, code and house stay null. The
     * other strings start empty so the text methods can call string methods on them.
     */
    public Contract(String house, String contract[]) {
        checked = false;
        month = "";
        price = "";
        delta = "";
        delta1 = "";
        prices = new ArrayList<>();

        if(contract.length < 2) {
            return;
        }
        name = contract[0];
        code = contract[1];
        this.house = house;
    }

    /**
     * Writes checked as "false" whatever its value; gridAdapter.getSavedList sets it back to true
     * after reading.
     */
    public String toJson() {
        return "{" +
                "\"name\":\"" + name + "\"," +
                "\"code\":\"" + code + "\"," +
                "\"house\":\"" + house + "\"," +
                "\"price\":\"" + price + "\"," +
                "\"delta\":\"" + delta + "\"," +
                "\"delta1\":\"" + delta1 + "\"," +
                "\"checked\":\"false\"," +
                "\"month\":\"" + month + "\"" +
                "}";
    }

    /**
     * Input is exchanges separated by full-width "；", each "exchange--name（code）、name（code）"; for
     * example "H--n1（C1）、n2（C2）" yields two contracts with house H.
     */
    public static List<Contract> Init(String json){
        List<Contract> contracts = new ArrayList<>();

        // 通过分号；分割开每个交易所
        String allData[] = json.split("；");
        for(String house: allData) {
            // 每个交易所里
            getHouseContracts(house, contracts);
        }

        return contracts;
    }

    // 判断列表中是否已有该月份的合约（连续与主力视为相同）
    public static boolean contains(List<Contract> list, String month) {
        for (Contract contract : list) {
            Log.d("Contract.contains", "con.month:" + contract.month + "/ month:" + month);
            // Besides an exact match, month also matches with FutureActivity.monthPattern removed,
            // or with 连续 replaced by 主力, so asking for a 连续 month finds a saved 主力 entry.
            if (contract.month.equals(month) || contract.month.equals(month.replaceAll(FutureActivity.monthPattern, ""))
                    || contract.month.equals(month.replaceAll("连续", "主力"))) {
                return true;
            }
        }
        return false;
    }

    // 判断每个交易所里的每个合约
    private static void getHouseContracts(String houseData, List<Contract> result) {
        // 剪切交易所与合约信息
        String house[] = houseData.split("--");
        if(house.length < 2){
            return;
        }

        String houseName = house[0];
        // 按照、分割执行的查询
        String contracts[] = house[1].split("、");

        for(String contract: contracts) {
            // "name（code）" becomes [name, code]; an entry without the brackets gives one field,
            // and its Contract is still added with null name and code.
            String newContract = contract.replace("）","");
            String[] fields = newContract.split("（");
            Contract item = new Contract(houseName, fields);
            result.add(item);
        }
    }

    public String getName() {
        return month.isEmpty()?name + "连续": month;
    }

    /**
     * Builds the quote symbol from code plus a month suffix. With a space, the part after it is
     * used, or "0" if it holds 主力 or 连续, so month "N 2405" gives code + "2405". Without a space,
     * an empty or 连续/主力 month gives "0", otherwise the name is cut out, so name "N" with month
     * "N2405" also gives code + "2405".
     */
    public String getCode() {
        String[] ymonth = month.split(" ");
        if(ymonth.length > 1) {
            if(ymonth[1].contains("主力") || ymonth[1].contains("连续")){
                return code + "0";
            }
            return code + ymonth[1];
        }
        return code + (month.isEmpty() || month.contains("连续") || month.contains("主力") ? "0": month.replaceAll(name,""));
    }

    public String getPriceString() {
        return this.prices.size() == 0? "" : this.prices.get(0);
    }

    /**
     * Used for index and treasury quotes. Price is field 3 and both changes are measured against
     * field 14. With 14 or fewer fields, only price is replaced and delta keeps its previous
     * value.
     */
    public void setPriceIndex(List<String> prices) {
        this.prices = prices;

        // An empty list clears price, delta and month but leaves delta1.
        if(prices.size() == 0){
            this.delta = "";
            this.price = "";
            this.month = "";
        } else {
            String[] result = this.prices.get(0).split(",");
            if(result.length <= 14) {
                this.price = "未找到价格";
                return;
            }

            // The default-locale NumberFormat groups thousands and keeps at most three decimals,
            // so 3500.5 becomes "3,500.5" where commas group digits.
            NumberFormat numberFormat=NumberFormat.getInstance();
            this.price = numberFormat.format(Double.parseDouble(result[3]));
            this.delta = numberFormat.format(Double.parseDouble(result[3]) - Double.parseDouble(result[14]));
            this.delta1 = numberFormat.format(Double.parseDouble(result[3]) - Double.parseDouble(result[14]));
        }

    }
    /**
     * Field 8 is the price, delta is measured against field 10 and delta1 against field 5: with
     * 3510, 3500 and 3520 in those fields, delta is "10" and delta1 is "-10".
     */
    public void setPrice(List<String > prices) {
        this.prices = prices;

        if(prices.size() == 0){
            this.delta = "";
            this.price = "";
            this.month = "";
        } else {
            if(this.prices.get(0).contains("指数期货") || this.prices.get(0).contains("国债")) {
                this.setPriceIndex(prices);
                return;
            }
            String[] result = this.prices.get(0).split(",");
            // Ten or fewer fields set only the marker text; delta, delta1 and month keep their
            // previous values.
            if(result.length <= 10) {
                this.price = "未找到价格";
                return;
            }

            NumberFormat numberFormat=NumberFormat.getInstance();
            this.price = numberFormat.format(Double.parseDouble(result[8]));
            // Field 0 becomes the month only when it holds a space, the form getCode splits to
            // pick the symbol suffix.
            if(result[0].contains(" ")) this.month = result[0];
            this.delta = numberFormat.format(Double.parseDouble(result[8]) - Double.parseDouble(result[10]));
            this.delta1 = numberFormat.format(Double.parseDouble(result[8]) - Double.parseDouble(result[5]));
        }

    }

    // 构造通知栏显示的语句
    public String getNotifyText() {
        // The arrow comes from the sign in delta's text: "-10" shows as ↓10 and "10" as ↑10, and
        // an empty delta shows a bare ↑. With the marker price only month plus the marker is
        // returned.
        String txt = this.price.equals("未找到价格")?this.month + "未找到价格":
        (this.month.isEmpty()?this.name + "连续":this.month)
                + "->" + this.price + "，" + "较昨结算"
                + (this.delta.startsWith("-")?"↓":"↑") +this.delta.replace("-","")+ ","
                + "较昨收盘" + (this.delta1.startsWith("-")?"↓":"↑") + this.delta1.replace("-","") + "";
        return  txt;
    }

    public String getReadText()
    {
        String txt = this.price.equals("未找到价格")?this.month + "未找到价格":
                (this.month.isEmpty()?this.name + "连续":this.month) + "," + this.price + "，" + "较昨日结算价,"
                + (this.delta.startsWith("-")?"跌":"涨") +this.delta.replace("-","")+ ","
                + "较昨日收盘价," + (this.delta1.startsWith("-")?"跌":"涨") + this.delta1.replace("-","") + "";
        return  txt;
    }

    /**
     * Each settings flag gates one part: showProgress keeps the name, paddingEnabled appends the
     * price and showBattery appends both changes; with all three false the result is empty.
     */
    public String getReadText(ReadSettings settings) {
        if(this.price.equals("未找到价格")) return this.month + "未找到价格";

        String txt = this.month.isEmpty()? this.name + "连续" : this.month;

        if(settings.showProgress) txt += "";
        else txt = "";

        if(settings.paddingEnabled) txt += "," + this.price + "，";

        if(settings.showBattery) {
            txt += "较昨日结算价,";
            txt += this.delta.startsWith("-") ? "跌" : "涨";
            txt += this.delta.replace("-", "") + ",";
            txt += "较昨日收盘价,";
            txt += this.delta1.startsWith("-") ? "跌" : "涨";
            txt += this.delta1.replace("-", "") + "";
        }

        return txt;
    }
}
