// Stand-in for the platform's adapter detail list: ordered group/name/value rows.
package emds.epi.decl.server.communicationengine.data;

import java.util.ArrayList;
import java.util.List;

public class AdapterDetailList {
    private final List<Object[]> data = new ArrayList<Object[]>();

    public void addAdapterDetail(String group, String name, Object value) {
        data.add(new Object[] { group, name, value });
    }

    public List<Object[]> getData() {
        return data;
    }
}
