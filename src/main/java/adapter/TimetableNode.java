/*
 * Holds one timetable entry, either a participant or a section, with its result, competition,
 * rider and horse JSON, a display order and an optional list of child nodes. Child nodes are
 * gathered through addChild. buildResultText derives the result text and scheduled time from the
 * result JSON, so setResultData has to be called before it.
 */
package adapter;

import org.json.JSONObject;

import java.util.ArrayList;

import app.api.JsonUtils;

// Node used to display items in the list
public class TimetableNode
{
    public enum NodeType {
        Participant,
        Section
    }

    private int  order;
    private String scheduledTime;
    private JSONObject resultData;
    private JSONObject competitionData;
    private JSONObject riderData;
    private JSONObject horseData;
    private String resultText;

    /**
     * Stays null until the first addChild, so getChildren returns null for a node that never had
     * children.
     */
    ArrayList children = null;
    private final NodeType type;
    /**
     * Fixed at construction, together with the node type.
     */
    private final String key;

    public void addChild(TimetableNode item)
    {
        if (children == null)
        {
            children = new ArrayList();
        }
        children.add(item);
    }

    public JSONObject getRiderData() {return riderData; }
    public ArrayList getChildren() {   return children;  }
    public JSONObject getHorseData() {   return horseData;  }
    public JSONObject getResultData() {   return resultData;  }
    public String getScheduledTime() {   return scheduledTime;  }
    public JSONObject getCompetitionData() {   return competitionData;  }
    public String getResultText() {   return resultText;  }


    public String getKey() {   return key;  }

    public NodeType getType() {   return type;  }
    public int getOrder() {   return order;  }

    public TimetableNode(NodeType nodeType, String key)
    {
        this.type = nodeType;
        this.key = key;
    }

    /**
     * Joins the non-empty r1 to r4 values with slashes and adds a trailing space. For example, r1
     * "4", r2 "", r3 "0" and r4 "" give "4/0 ", and all empty gives " ".
     */
    public void buildResultText()
    {
        StringBuffer resultTextSB = new StringBuffer();

        String r1 = JsonUtils.getStringSafe(resultData, "r1");
        if (r1.length() > 0)
        {
            if (resultTextSB.length() > 0) resultTextSB.append("/");

            resultTextSB.append(r1);
        }

        String r2 = JsonUtils.getStringSafe(resultData, "r2");
        if (r2.length() > 0)
        {
            if (resultTextSB.length() > 0) resultTextSB.append("/");

            resultTextSB.append(r2);
        }

        String r3 = JsonUtils.getStringSafe(resultData, "r3");
        if (r3.length() > 0)
        {
            if (resultTextSB.length() > 0) resultTextSB.append("/");

            resultTextSB.append(r3);
        }

        String r4 = JsonUtils.getStringSafe(resultData, "r4");
        if (r4.length() > 0)
        {
            if (resultTextSB.length() > 0) resultTextSB.append("/");
            resultTextSB.append(r4);
        }

        resultTextSB.append(" ");
        setResultText(resultTextSB.toString());
        // The scheduled time is overwritten with the "esd" value, replacing anything set earlier
        // through setScheduledTime.
        setScheduledTime(JsonUtils.getStringSafe(resultData, "esd"));
    }

    public void setRiderData(JSONObject riderData) {this.riderData = riderData;   }
    public void setHorseData(JSONObject horseData) {  this.horseData = horseData;   }
    public void setResultData(JSONObject resultData) {  this.resultData = resultData;  }
    public void setScheduledTime(String scheduledTime) {  this.scheduledTime = scheduledTime;  }
    public void setCompetitionData(JSONObject competitionData) { this.competitionData = competitionData;  }
    public void setResultText(String resultText) {  this.resultText = resultText;   }
    public void setOrder(int order) {   this.order = order;  }
}
