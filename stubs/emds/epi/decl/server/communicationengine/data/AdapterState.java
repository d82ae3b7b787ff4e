// Stand-in for the platform's adapter state: running flag, last error and detail rows.
package emds.epi.decl.server.communicationengine.data;

import java.util.List;

public class AdapterState {
    private int adapterState;
    private String lastError;
    private List<Object[]> detailInfo;

    public int getAdapterState() {
        return adapterState;
    }

    public void setAdapterState(int adapterState) {
        this.adapterState = adapterState;
    }

    public String getLastError() {
        return lastError;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    public List<Object[]> getDetailInfo() {
        return detailInfo;
    }

    public void setDetailInfo(List<Object[]> detailInfo) {
        this.detailInfo = detailInfo;
    }
}
