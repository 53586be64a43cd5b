/*
 * Accumulates per-group statistics in three parallel two-level maps, keyed first by group name and
 * then by data name: a count, a running BigDecimal sum and the list of raw values. The constructor
 * fills every group/data pair with an empty list, 0 and zero. Because of that, the getters return
 * defaults for unknown keys, while the put methods need keys that were given at construction.
 * Counts, sums and values are filled separately through the put methods, since none of them
 * updates the others. The getters then derive averages and select a statistic by option name.
 */
package kr.galsavo.m_teresa.model.statistics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class StatisticsData {

    private static final String TAG = StatisticsData.class.getCanonicalName();

    /**
     * Both lists are kept as given, and their entries become the keys of the maps below.
     */
    ArrayList mGroupNames;
    ArrayList mDataNames;

    /**
     * Each map sends a group name to an inner HashMap from data name to, respectively, an Integer
     * count, a BigDecimal sum and an ArrayList of values.
     */
    HashMap<Object, Object> mCountValue;
    HashMap<Object, Object> mSumValue;
    HashMap<Object, Object> mValues;


    public StatisticsData(ArrayList<String> groupNames, ArrayList dataNames ) throws JSONException {
        mGroupNames = groupNames;
        mDataNames = dataNames;

        mCountValue = new HashMap<>();
        mSumValue = new HashMap<>();
        mValues = new HashMap<>();
        // A repeated group or data name just overwrites the same entries with fresh defaults.
        for( int i = 0; i < mGroupNames.size(); i++ ) {
            mValues.put( mGroupNames.get(i), new HashMap<>() );
            mCountValue.put( mGroupNames.get(i), new HashMap<>() );
            mSumValue.put( mGroupNames.get(i), new HashMap<>() );

            for( int j = 0; j < mDataNames.size(); j++ ) {

                ( (HashMap) mValues.get( mGroupNames.get(i) ) )
                        .put(mDataNames.get(j), new ArrayList<>());

                ( (HashMap) mCountValue.get( mGroupNames.get(i) ) )
                        .put(mDataNames.get(j), 0);

                ( (HashMap) mSumValue.get( mGroupNames.get(i) ) )
                        .put(mDataNames.get(j), BigDecimal.ZERO);
            }
        }
    }

    public boolean containsGroupName( Object groupName ) {
        return mCountValue.containsKey( groupName );
    }

    /**
     * Returns 0 when either key is unknown; the stored Integer is read only when both keys exist.
     */
    public int getCountData(Object groupName, Object dataName )
    {
        int count = 0;

        if( !mCountValue.containsKey(groupName) )
        {
            count = 0;
        }
        else if ( !((HashMap) mCountValue.get(groupName)).containsKey( dataName ) )
        {
            count = 0;
        }
        else if( mCountValue.containsKey( groupName ) )
        {
            count = (Integer) ((HashMap) mCountValue.get( groupName )).get( dataName );
        }

        return count;
    }

    public BigDecimal getSumData( Object groupName, Object dataName )
    {
        BigDecimal sum = BigDecimal.ZERO;

        // Key presence is checked against the count map, which the constructor fills with the same
        // keys as the sum map. A stored null sum is also reported as zero.
        if( !mCountValue.containsKey(groupName) )
        {
            sum = BigDecimal.ZERO;
        }
        else if ( !((HashMap) mCountValue.get(groupName)).containsKey( dataName ) )
        {
            sum = BigDecimal.ZERO;
        }
        else
        {
            sum = (BigDecimal) ((HashMap) mSumValue.get( groupName )).get( dataName );

            if( sum == null ) {
                sum = BigDecimal.ZERO;
            }
        }

        return sum;
    }

    /**
     * Example: a sum of 10 with a count of 3 gives 3.33, and a sum of 5 with a count of 2 gives
     * 2.50, since the division keeps scale 2 with half-up rounding. A count of 0 yields zero
     * instead of an ArithmeticException.
     */
    public BigDecimal getAvgData( Object groupName, Object dataName )
    {
        BigDecimal avg = BigDecimal.ZERO;

        if( !mCountValue.containsKey(groupName) )
        {
            avg = BigDecimal.ZERO;
        }
        else if ( !((HashMap) mCountValue.get(groupName)).containsKey( dataName ) )
        {
            avg = BigDecimal.ZERO;
        }
        else
        {
            BigDecimal sum = getSumData( groupName, dataName );

            int count = getCountData(groupName, dataName);

            if (count == 0) {
                avg = BigDecimal.ZERO;
            } else {
                avg = sum.divide(BigDecimal.valueOf(count), 2, RoundingMode.HALF_UP);
            }
        }

        return avg;
    }

    public BigDecimal getData(Object groupName, Object dataName, String option )
    {
        BigDecimal data;

        // A null option makes the switch throw NullPointerException. An unrecognised option name
        // returns -1 rather than failing.
        switch( option )
        {
            case "COUNT":
                data = BigDecimal.valueOf( getCountData(groupName, dataName) );
                break;

            case "SUM":
                data = getSumData( groupName, dataName );
                break;

            case "AVERAGE":
                data = getAvgData( groupName, dataName );
                break;

            default:
                data = BigDecimal.valueOf(-1);
        }

        return data;
    }

    /**
     * Returns the live inner map, or null for a group not given to the constructor.
     */
    public HashMap getCountDataSet(Object groupName )
    {
        return (HashMap) mCountValue.get( groupName );
    }

    public HashMap getSumDataSet(Object groupName )
    {
        return (HashMap) mSumValue.get( groupName );
    }

    /**
     * For known keys this is the stored list itself, so additions made through it change the data.
     * For unknown keys a new empty list is returned, and it is not stored.
     */
    public ArrayList getValueSet(Object groupName, Object dataName )
    {
        if( !mValues.containsKey( groupName ) ) {
            return new ArrayList();
        } else if (!((HashMap) mValues.get( groupName )).containsKey( dataName ) ) {
            return new ArrayList();
        } else {
            return (ArrayList) ((HashMap) mValues.get( groupName )).get( dataName );
        }
    }

    /**
     * Throws NullPointerException for a group not given to the constructor. An unknown data name
     * is added as a new entry.
     */
    public void putCountData( Object groupName, Object dataName, int value ) {
        ((HashMap)mCountValue.get( groupName )).put( dataName, value );
    }

    public void putSumData( Object groupName, Object dataName, BigDecimal value ) {
        ((HashMap)mSumValue.get( groupName )).put( dataName, value );
    }

    /**
     * Throws NullPointerException when either the group or the data name was not given to the
     * constructor. Count and sum are left unchanged.
     */
    public void putValue( Object groupName, Object dataName, BigDecimal value ) {
        ((ArrayList)((HashMap)mValues.get( groupName )).get( dataName )).add( value );
    }

    @Override
    public String toString() {
        return "StatisticsData{" +
                "mDataNames=" + mDataNames +
                ", mGroupNames=" + mGroupNames +
                ", mCountValue=" + mCountValue +
                ", mSumValue=" + mSumValue +
                ", mValues=" + mValues +
                '}';
    }
}
