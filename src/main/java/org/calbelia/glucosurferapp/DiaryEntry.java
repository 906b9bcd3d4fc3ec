/*
 * Keeps one diary entry as display-unit text, works out a suggested rapid-insulin dose and
 * correction from settings stored per hour, and converts entries to and from DiaryEntryTable
 * records that hold values in normalized units. The constructor replaces the static preferences
 * helper and calls Refresh to blank the entry. Callers then fill Glucose, Carbohydrate,
 * ScaleActivityId, iob and dateiob and call InsulinCalculation for an hour; it writes
 * InsulinRapid, InsulinRapidAdjustment and InsulinRapidFormula. GlucoseProfileRefresh formats the
 * profile glucose for Measured's hour. The static copy and update helpers read the shared setting
 * field, so a DiaryEntry must be constructed before they are called.
 */
package org.calbelia.glucosurferapp;

import android.content.Context;

import java.text.DecimalFormat;
import java.util.Calendar;

public class DiaryEntry
{
  /**
   * mg/dl times this gives mmol/l, so 100 mg/dl is 5.55 mmol/l.
   */
  private static final double SETTING_MMOLL_FACTOR = 0.0555; 
  
  /**
   * Static and shared by every instance; each constructor call replaces it, and the static copy
   * methods read whichever helper was created last.
   */
  static SharedPreferencesHelper setting;
  public Context context;
  DecimalFormat dfDecimalOne;
  DecimalFormat dfDecimalTwo;
  DecimalFormat dfDecimalNone;
  
  /**
   * Local record id; Refresh sets it to 0, and the copy methods pass it between entry and table
   * unchanged.
   */
  public Integer DiaryEntryIdLocal;
  public Calendar Measured;
  public String Glucose;
  public String CarbohydrateName;
  public String Carbohydrate;
  public int ScaleActivityId;
  /**
   * Holds the raw "ipc" value for the hour last passed to InsulinCalculation, still in norm units,
   * so the table stores the ratio that was actually used.
   */
  public double InsulinPerCarbohydrateNorm;
  public String InsulinRapidName;
  public String InsulinRapid;
  public String InsulinRapidAdjustment;
  public String InsulinBasalName;
  public String InsulinBasal;
  public String InsulinBasalName2;
  public String InsulinBasal2;
  public String TabletName;
  public String Tablet;
  public String InjectionToMealInterval;
  public String Commentary;
  
  public String Summary;
  public String MeasuredDate;
  public String MeasuredTime;
  public String InsulinRapidFormula;
  public String InsulinRapidSum;
  
  public String MeasuredDateLocal;
  public String MeasuredTimeLocal;
  /**
   * Insulin on board; InsulinCalculation subtracts it only when it exceeds 0.1 and dateiob lies
   * within ten minutes of Measured, and Refresh does not reset it.
   */
  public double iob;
  /**
   * Time the iob value belongs to; it must be non-null whenever iob exceeds 0.1, or the comparison
   * in InsulinCalculation throws and the outer catch skips all output formatting.
   */
  public Calendar dateiob;
  
  public String GlucoseProfileNow;
  public String GlucoseProfileProjected;
  
  public DiaryEntry(Context _context)
  {
    context = _context;
    setting = new SharedPreferencesHelper(context);
    dfDecimalOne = new DecimalFormat("0.#");
    dfDecimalTwo = new DecimalFormat("0.##");
    dfDecimalNone = new DecimalFormat("0.");
    iob = 0.0;
    
    // Refresh needs setting to be assigned first because it reads the default product names from
    // it.
    Refresh();
  }
  
  /**
   * Clears the entry for new input: Measured becomes the current time, values become empty
   * strings, and the carbohydrate, insulin and tablet names are reloaded from preferences, while
   * iob and dateiob keep their values.
   */
  public void Refresh()
  {
    DiaryEntryIdLocal = 0;
    Measured = Calendar.getInstance();
    
    Glucose = "";
    CarbohydrateName = setting.getString("carbohydratename", "");
    Carbohydrate = "";
    ScaleActivityId = 0;
    InsulinPerCarbohydrateNorm = 0;
    InsulinRapidName = setting.getString("insulinrapidname", "");
    InsulinRapid = "";
    InsulinRapidAdjustment = "";
    InsulinBasalName = setting.getString("insulinbasalname", "");
    InsulinBasal = "";
    InsulinBasalName2 = setting.getString("insulinbasalname2", "");
    InsulinBasal2 = "";
    TabletName = setting.getString("tabletname", "");
    Tablet = "";
    InjectionToMealInterval = "";
    Commentary= "";
    Summary = "";
    MeasuredDate = "";
    MeasuredTime = "";
    MeasuredDateLocal = "";
    MeasuredTimeLocal = "";
    InsulinRapidFormula = "";
    InsulinRapidSum = "";
    
    GlucoseProfileNow = "";
    GlucoseProfileProjected  = "";
  }
  
  public void GlucoseProfileRefresh()
  {  
    // Profile glucose is stored per hour of day under keys "gm0" to "gm23" and read in mg/dl; a
    // missing key gives 0.
    double fResult = setting.getDouble("gm" + Measured.get(Calendar.HOUR_OF_DAY), 0);    
    
    // 1 = mg/dl, 2 = mmol/l
    if (setting.getInt("scaleglucoseid", 1) == SharedPreferencesHelper.SETTING_GLUCOSESCALE_MMOLL)
    {
      // Example: a stored 180 becomes 180 * 0.0555 = 9.99, which the "0.#" format shows as "10".
      fResult *= SETTING_MMOLL_FACTOR;
    }
    
    GlucoseProfileNow =  "\u21d4 " + dfDecimalOne.format(fResult);
    
    // Reset so the projected value shows 0 when no duration is configured.
    fResult = 0.0;
    int iIobDur = setting.getInt("iobdur", 0);
    if (iIobDur > 0)
    {
      // Cloned so that adding the duration does not move Measured itself.
      Calendar MeasuredProjected = (Calendar)Measured.clone();
      // Example: Measured at 13:40 with iobdur 30 gives 14:10, so the projection reads key "gm14";
      // crossing midnight wraps the hour to 0.
      MeasuredProjected.add(Calendar.MINUTE, iIobDur);
      
      fResult = setting.getDouble("gm" + MeasuredProjected.get(Calendar.HOUR_OF_DAY), 0);
      
      if (setting.getInt("scaleglucoseid", 1) == SharedPreferencesHelper.SETTING_GLUCOSESCALE_MMOLL)
      {
        fResult *= SETTING_MMOLL_FACTOR;
      }
    }
    
    GlucoseProfileProjected =  "\u21d2 " + dfDecimalOne.format(fResult);
  }
  
  /**
   * Rounds toward zero: 2.7 gives 2 and -2.7 gives -2.
   */
  public double MathTruncate(double x) 
  {
    return (x<0) ? Math.ceil(x) : Math.floor(x);
  }

  /**
   * Rounds a dose according to the setting id: 1 gives half units, 2 adds 0.01 without rounding,
   * and any other id gives whole units.
   */
  public double InsulinRound(double fInsulin, int lInsulinDecimal)
  {
    double fResult;
    
    if (lInsulinDecimal == 1)
    {
      // Because truncation goes toward zero, a negative dose has a negative fraction that falls
      // into the first branch, so -1.4 becomes -1 in both rounding modes.
      double fInteger = this.MathTruncate(fInsulin);
      double fFraction = fInsulin - fInteger;
      if (fFraction < 0.25)
      {
        fFraction = 0.0;
      }
      else
      {
        // Fractions from 0.25 up to 0.75 all map to 0.5: 3.3 and 3.7 both become 3.5, while 3.8
        // becomes 4.0.
        if (fFraction < 0.5)
        {
          fFraction = 0.5;
        }
        else 
        {
          if (fFraction < 0.75)
          {
            fFraction = 0.5;
          }
          else
          {
            fFraction = 1.0;
          }
        }
      }
      fResult = fInteger + fFraction;
      
    }
    else if (lInsulinDecimal == 2)
    {
      // Example: 3.456 becomes 3.466.
      fResult = fInsulin + 0.01;
      
    }
    else
    {
      double fInteger = this.MathTruncate(fInsulin);
      double fFraction = fInsulin - fInteger;
      // Exactly half rounds up: 2.5 gives 3 and 2.49 gives 2.
      if (fFraction < 0.5)
      {
        fFraction = 0.0;
      }
      else
      {
        fFraction = 1.0;
      }
      fResult = fInteger + fFraction;
    }
    
    return fResult;
  }

  /**
   * Returns the carbohydrate amount still needing insulin after deducting the carbohydrate that
   * would only lift glucose up to target, or 0 when no such reduction applies; the computed doses
   * are written only to the string fields.
   */
  public double InsulinCalculation(int hour)
  {   
    double fGlucoseDifference = 0.0;
    double fGlucoseMgdl;
    
    double fCarbohydrateNeedingInsulin = 0.0;
    
    double fCarbohydrate;
    double fCarbohydrateToTarget = 0.0;
    double fInsulinRapid;
    double fInsulinRapidAdjustment;

    try
    {
      fCarbohydrateNeedingInsulin = 0.0;
      // Double.MAX_VALUE marks a value as not entered or not configured, both here and for the
      // settings read below.
      fGlucoseMgdl = Double.MAX_VALUE;
      fCarbohydrate = Double.MAX_VALUE;
      fCarbohydrateToTarget = 0.0;
      fInsulinRapid = 0.0;
      fInsulinRapidAdjustment = 0.0;

      // These settings default to 0 here, so an unset carbohydrate or glucose scale matches none
      // of the named scale constants unless one of them equals 0.
      int InsulinRapidDecimalId = setting.getInt("insulinrapiddecimalid", 0);
      int ScaleCarbohydrateId = setting.getInt("scalecarbohydrateid", 0);
      int ScaleGlucoseId = setting.getInt("scaleglucoseid", 0);

      // All four per-hour factors are needed; if any key is missing the else branch is skipped,
      // the method returns 0 and the view strings keep their old values.
      InsulinPerCarbohydrateNorm = setting.getDouble("ipc" + hour, Double.MAX_VALUE);
      double fGlucosePerInsulin = setting.getDouble("gpi" + hour, Double.MAX_VALUE);
      double fGlucosePerCarbohydrateNorm = setting.getDouble("gpc" + hour, Double.MAX_VALUE);
      double fGlucoseTarget = setting.getDouble("gt" + hour, Double.MAX_VALUE);

      if (    InsulinPerCarbohydrateNorm == Double.MAX_VALUE 
           || fGlucosePerInsulin == Double.MAX_VALUE
           || fGlucosePerCarbohydrateNorm == Double.MAX_VALUE
           || fGlucoseTarget == Double.MAX_VALUE)
      {
        fCarbohydrateNeedingInsulin = 0.0;
      }
      else
      {
        // Converted from norm to the user's carbohydrate scale so they can be multiplied directly
        // with Carbohydrate as typed.
        double InsulinPerCarbohydrate = SharedPreferencesHelper.CarbohydrateNormToScale(InsulinPerCarbohydrateNorm, ScaleCarbohydrateId);
        double fGlucosePerCarbohydrate = SharedPreferencesHelper.CarbohydrateNormToScale(fGlucosePerCarbohydrateNorm, ScaleCarbohydrateId);

        // Glucose picture        
        if (fGlucosePerInsulin < 0.0)
        {
          // Only the size of the glucose drop per unit is used, so a negative setting counts the
          // same as a positive one.
          fGlucosePerInsulin *= -1.0;
        }

        if (Glucose.length() > 0)
        {
          try
          {
            // Accepts a comma as decimal separator; if parsing fails the sentinel stays and no
            // glucose correction is computed.
            fGlucoseMgdl = SharedPreferencesHelper.GlucoseScaleToNorm(Double.parseDouble(Glucose.replace(",", ".")), ScaleGlucoseId);
          }
          catch(Exception ex)
          {
          }
        }
        
        if (fGlucoseMgdl != Double.MAX_VALUE)
        {
          fGlucoseDifference = fGlucoseMgdl - fGlucoseTarget;
          // A correction is added only above target; for example 180 against a target of 120 with
          // 30 per unit gives 60 / 30 = 2 units.
          if (fGlucoseDifference > 0)
          {
            if (fGlucosePerInsulin > 0.0)
            {
              fInsulinRapidAdjustment = this.InsulinRound(fGlucoseDifference / fGlucosePerInsulin, InsulinRapidDecimalId);
            }
          }
          else
          {
            fInsulinRapidAdjustment = 0.0;
          }
        }

        // Insulin rapid
        if (Carbohydrate.length() > 0)
        {
          try
          {
            fCarbohydrate = Double.parseDouble(Carbohydrate.replace(",", "."));
          }
          catch(Exception ex)
          {
          }
        }
        
        if (fCarbohydrate != Double.MAX_VALUE)
        {
          // Base meal dose, for example 60 carbohydrate at 0.1 units each gives 6 units.
          fInsulinRapid = this.InsulinRound(fCarbohydrate * InsulinPerCarbohydrate, InsulinRapidDecimalId);

          // Below target the meal is treated as partly covering the shortfall, so the adjustment
          // reduces the meal dose instead.
          if (fGlucoseDifference < 0.0)
          {              
            if (fGlucosePerCarbohydrate > 0.0)
            {
              // Example: glucose 90 against target 120 with 5 per carbohydrate unit gives 30 / 5 =
              // 6 to target, leaving 60 - 6 = 54 needing insulin.
              fCarbohydrateToTarget = (-1.0 * fGlucoseDifference) / fGlucosePerCarbohydrate;
            }
            else
            {
              fCarbohydrateToTarget = 0.0;
            }
            
            fCarbohydrateNeedingInsulin = fCarbohydrate - fCarbohydrateToTarget;
            
            if (fCarbohydrateNeedingInsulin > 0.0)
            {
              // Continuing the example with whole-unit rounding: round(54 * 0.1) - 6 = 5 - 6 gives
              // an adjustment of -1.
              if (fCarbohydrateToTarget >= 0.1)
              { //  use reduction
                fInsulinRapidAdjustment = this.InsulinRound(fCarbohydrateNeedingInsulin * InsulinPerCarbohydrate, InsulinRapidDecimalId) - fInsulinRapid;
              }
              else
              { //no reduction
                // A shortfall under 0.1 is ignored, and the method then returns 0 instead of the
                // reduced amount.
                fCarbohydrateNeedingInsulin = 0.0;
              }
            }
            else
            {
              // The meal alone would not reach target, so the whole meal dose is cancelled.
              fInsulinRapidAdjustment = fInsulinRapid * -1.0;
            }
          }
        }

        // Activity levels 1 to 3 have a reduction fraction under "ac1" to "ac3"; 0 or any other id
        // skips this step.
        if (this.ScaleActivityId > 0 && this.ScaleActivityId < 4)
        {
          double fActivityReduction = setting.getDouble("ac" + this.ScaleActivityId, 0);

          if (fInsulinRapidAdjustment == Double.MAX_VALUE)
          {
            fInsulinRapidAdjustment = 0.0;
          }
          if (fInsulinRapid == Double.MAX_VALUE)
          {
            fInsulinRapid = 0.0;
          }
          if (fInsulinRapidAdjustment > 0.0)
          {
            // Both reductions are taken from the adjustment, not from the base dose. Example with
            // fraction 0.2 and whole units: a correction of 2 loses round(0.4) = 0, then a base
            // dose of 6 takes round(1.2) = 1 more, leaving +1.
            fInsulinRapidAdjustment = fInsulinRapidAdjustment - this.InsulinRound(fInsulinRapidAdjustment * fActivityReduction, InsulinRapidDecimalId);
          }         
          if (fInsulinRapid > 0.0)
          {
            fInsulinRapidAdjustment = fInsulinRapidAdjustment - this.InsulinRound(fInsulinRapid * fActivityReduction, InsulinRapidDecimalId);
          }
        }

        // Setting "iobwzid" defaults to 1, meaning insulin on board is deducted, but only from a
        // positive adjustment.
        if (iob > 0.1)
        {
          if (setting.getInt("iobwzid", 1) == 1)
          {       // insulin on board is taken into account
            if (fInsulinRapidAdjustment > 0.0)
            {
              Calendar measuredplus = Calendar.getInstance();
              // Copies Measured field by field so that the two shifted times can be moved without
              // changing Measured.
              measuredplus.set(Measured.get(Calendar.YEAR), Measured.get(Calendar.MONTH), Measured.get(Calendar.DAY_OF_MONTH), Measured.get(Calendar.HOUR_OF_DAY), Measured.get(Calendar.MINUTE), Measured.get(Calendar.SECOND));
              measuredplus.add(Calendar.MINUTE, 10);
              Calendar measuredminus = Calendar.getInstance();
              measuredminus.set(Measured.get(Calendar.YEAR), Measured.get(Calendar.MONTH), Measured.get(Calendar.DAY_OF_MONTH), Measured.get(Calendar.HOUR_OF_DAY), Measured.get(Calendar.MINUTE), Measured.get(Calendar.SECOND));
              measuredminus.add(Calendar.MINUTE, -10);
              // The iob value counts only if its timestamp lies strictly inside a window from ten
              // minutes before to ten minutes after Measured.
              if ((measuredplus.compareTo(dateiob) == 1) && (measuredminus.compareTo(dateiob) == -1))
              {
                fInsulinRapidAdjustment = this.InsulinRound(fInsulinRapidAdjustment - iob, InsulinRapidDecimalId);
                
                // A remainder under 0.1 units, including any negative result, is dropped to zero,
                // so iob never turns the correction into a reduction.
                if(fInsulinRapidAdjustment < 0.1)
                {
                  fInsulinRapidAdjustment = 0.0;
                }
              }
            }
          }
        }

        // Without a meal dose nothing is shown for the meal, and a negative adjustment is hidden
        // as well because there is no dose to reduce.
        if (fInsulinRapid == Double.MAX_VALUE || fInsulinRapid == 0.0)
        {
          if (fInsulinRapidAdjustment < 0.0)
          {
            fInsulinRapidAdjustment = Double.MAX_VALUE;
          }
          fInsulinRapid = Double.MAX_VALUE;
        }

        // A zero adjustment is hidden rather than shown as "+0".
        if (fInsulinRapidAdjustment == 0.0)
        {
          fInsulinRapidAdjustment = Double.MAX_VALUE;
        }
        else if (fInsulinRapidAdjustment < 0.0)
        {
          // Caps the reduction at the meal dose, so dose plus adjustment never drops below zero.
          if ((-1.0 * fInsulinRapidAdjustment) > fInsulinRapid)
          {
            fInsulinRapidAdjustment = fInsulinRapid * -1.0;
          }
        }
          
        if (fInsulinRapid != Double.MAX_VALUE)
        {
          // View Strings
          this.InsulinRapid = dfDecimalOne.format(fInsulinRapid);
          
          String CarbohydrateNameInternal = " " + this.CarbohydrateName;
          
          // In grams the ratio is shown as grams per unit: an ratio of 0.1 units per gram appears
          // as "/ 10"; other scales show units per carbohydrate unit as a multiplication.
          if (ScaleCarbohydrateId == SharedPreferencesHelper.SETTING_CARBOHYDRATESCALE_GR)
          {
            if (fCarbohydrateToTarget > 0.0)
            {
              // Example: "(60 - 6) g / 10", where g stands for the configured carbohydrate name.
              this.InsulinRapidFormula = "(" + dfDecimalOne.format(fCarbohydrate) + " - " 
                  + dfDecimalTwo.format(fCarbohydrateToTarget) + ")" 
                  + CarbohydrateNameInternal + " / " + dfDecimalOne.format(1.0 / InsulinPerCarbohydrate);
            }
            else
            {
              double fInsulinPerCarbohydrateTemp = 0.0;
              // Guards the division, so a zero ratio shows "/ 0" instead of an infinite value.
              if (InsulinPerCarbohydrate > 0.0)
              {
                fInsulinPerCarbohydrateTemp = 1.0 / InsulinPerCarbohydrate;
              }              
              this.InsulinRapidFormula = dfDecimalOne.format(fCarbohydrate) + CarbohydrateNameInternal + " / " 
                  + dfDecimalOne.format(fInsulinPerCarbohydrateTemp);
            }
          }
          else
          {
            if (fCarbohydrateToTarget > 0.0)
            {
              this.InsulinRapidFormula = "(" + dfDecimalOne.format(fCarbohydrate) + " - " 
                  + dfDecimalTwo.format(fCarbohydrateToTarget) + ")" 
                  + CarbohydrateNameInternal + " * " + dfDecimalTwo.format(InsulinPerCarbohydrate);
            }
            else
            {
              this.InsulinRapidFormula = dfDecimalOne.format(fCarbohydrate) + CarbohydrateNameInternal + " * " 
                  + dfDecimalTwo.format(InsulinPerCarbohydrate);
            }
          }
        }
        else
        {
          this.InsulinRapid = "";
          this.InsulinRapidFormula = "";
        }
          
        if (fInsulinRapidAdjustment != Double.MAX_VALUE)
        {
          if (fInsulinRapidAdjustment < 0.0)
          {
            this.InsulinRapidAdjustment = dfDecimalOne.format(fInsulinRapidAdjustment);
          }
          else
          {
            // A positive adjustment gets an explicit plus sign; CopyEntryToTable parses it back
            // with Double.parseDouble, which accepts the sign.
            this.InsulinRapidAdjustment = "+" + dfDecimalOne.format(fInsulinRapidAdjustment);
          }
        }
        else
        {
          this.InsulinRapidAdjustment = "";
        }
      }
    }
    catch(Exception e)
    {
    }
    
    // Any exception in the block above ends the method here with the value reached so far, leaving
    // later string fields unchanged.
    return fCarbohydrateNeedingInsulin;  
  }
  
  /**
   * Converts the entry's display strings into the table's norm fields using the current scale
   * settings; text that cannot be parsed, including empty strings, is stored as 0.
   */
  public static void CopyEntryToTable(DiaryEntry diaryEntry, DiaryEntryTable diaryEntryTable)
  {
    // Seconds are not set, so the table's Calendar keeps whatever seconds and milliseconds it
    // already had.
    diaryEntryTable.Measured.set(diaryEntry.Measured.get(Calendar.YEAR), diaryEntry.Measured.get(Calendar.MONTH), diaryEntry.Measured.get(Calendar.DAY_OF_MONTH), diaryEntry.Measured.get(Calendar.HOUR_OF_DAY), diaryEntry.Measured.get(Calendar.MINUTE));
    
    // diaryEntry: view scale; diaryEntryTable: norm
    try
    {
      // If the id matches neither glucose scale, both glucose fields of the table are left
      // unchanged.
      int scaleglucoseid = setting.getInt("scaleglucoseid", 0);
      if (scaleglucoseid == SharedPreferencesHelper.SETTING_GLUCOSESCALE_MDGL) 
      {
        diaryEntryTable.GlucoseMgdl = Double.parseDouble(diaryEntry.Glucose.replace(",", "."));
        // Both units are stored: 100 mg/dl also gives 5.55 mmol/l.
        diaryEntryTable.GlucoseMmoll = Double.parseDouble(diaryEntry.Glucose.replace(",", ".")) * SETTING_MMOLL_FACTOR;
      }
      else if (scaleglucoseid == SharedPreferencesHelper.SETTING_GLUCOSESCALE_MMOLL)
      {
        // Example: 5.5 mmol/l gives 5.5 / 0.0555, about 99.1 mg/dl.
        diaryEntryTable.GlucoseMgdl = Double.parseDouble(diaryEntry.Glucose.replace(",", ".")) / SETTING_MMOLL_FACTOR;
        diaryEntryTable.GlucoseMmoll = Double.parseDouble(diaryEntry.Glucose.replace(",", "."));
      }
    }
    catch(Exception e)
    {
      diaryEntryTable.GlucoseMgdl = 0.0;
      diaryEntryTable.GlucoseMmoll = 0.0;
    }
    
    // Carbohydrate is stored in three forms, gram and units of 10 and 12 grams, derived from
    // whichever one the user entered; an unknown scale id leaves all three unchanged.
    int scalecarbohydrateid = setting.getInt("scalecarbohydrateid", 0);
    if (scalecarbohydrateid == SharedPreferencesHelper.SETTING_CARBOHYDRATESCALE_BU)
    {
      try
      {
        diaryEntryTable.CarbohydrateGram12 = Double.parseDouble(diaryEntry.Carbohydrate.replace(",", "."));
      }
      catch(Exception e)
      {
        diaryEntryTable.CarbohydrateGram12 = 0.0;
      }
      // Example: 2 units of 12 grams give 24 grams, which is 2.4 units of 10 grams.
      diaryEntryTable.CarbohydrateGram1 = diaryEntryTable.CarbohydrateGram12 * 12.0;
      diaryEntryTable.CarbohydrateGram10 = diaryEntryTable.CarbohydrateGram1 / 10.0;
    }
    else if (scalecarbohydrateid == SharedPreferencesHelper.SETTING_CARBOHYDRATESCALE_CU)
    {
      try
      {
        diaryEntryTable.CarbohydrateGram10 = Double.parseDouble(diaryEntry.Carbohydrate.replace(",", "."));
      }
      catch(Exception e)
      {
        diaryEntryTable.CarbohydrateGram10 = 0.0;
      }
      // Example: 3 units of 10 grams give 30 grams, which is 2.5 units of 12 grams.
      diaryEntryTable.CarbohydrateGram1 = diaryEntryTable.CarbohydrateGram10 * 10.0;
      diaryEntryTable.CarbohydrateGram12 = diaryEntryTable.CarbohydrateGram1 / 12.0;
    }
    else if (scalecarbohydrateid == SharedPreferencesHelper.SETTING_CARBOHYDRATESCALE_GR)
    {
      try
      {
        diaryEntryTable.CarbohydrateGram1 = Double.parseDouble(diaryEntry.Carbohydrate.replace(",", "."));
      }
      catch(Exception e)
      {
        diaryEntryTable.CarbohydrateGram1 = 0.0;
      }
      diaryEntryTable.CarbohydrateGram10 = diaryEntryTable.CarbohydrateGram1 / 10.0;
      diaryEntryTable.CarbohydrateGram12 = diaryEntryTable.CarbohydrateGram1 / 12.0;
    }
    
    
    diaryEntryTable.InsulinPerCarbohydrateNorm = diaryEntry.InsulinPerCarbohydrateNorm;
    diaryEntryTable.ScaleActivityId = diaryEntry.ScaleActivityId;
    
    try
    {
      diaryEntryTable.InsulinRapid = Double.parseDouble(diaryEntry.InsulinRapid.replace(",", "."));
    }
    catch(Exception e)
    {
      diaryEntryTable.InsulinRapid = 0.0;
    }
    try
    {
      diaryEntryTable.InsulinRapidAdjustment = Double.parseDouble(diaryEntry.InsulinRapidAdjustment.replace(",", "."));
    }
    catch(Exception e)
    {
      diaryEntryTable.InsulinRapidAdjustment = 0.0;
    }
    try
    {
      diaryEntryTable.InsulinBasal = Double.parseDouble(diaryEntry.InsulinBasal.replace(",", "."));
    }
    catch(Exception e)
    {
      diaryEntryTable.InsulinBasal = 0.0;
    }
    try
    {
      diaryEntryTable.InsulinBasal2 = Double.parseDouble(diaryEntry.InsulinBasal2.replace(",", "."));
    }
    catch(Exception e)
    {
      diaryEntryTable.InsulinBasal2 = 0.0;
    }
    try
    {
      diaryEntryTable.Tablet = Double.parseDouble(diaryEntry.Tablet.replace(",", "."));
    }
    catch(Exception e)
    {
      diaryEntryTable.Tablet = 0.0;
    }
    try
    {
      // Parsed as a whole number with no comma replacement, so "15.5" or an empty interval is
      // stored as 0.
      diaryEntryTable.InjectionToMealInterval = Integer.parseInt(diaryEntry.InjectionToMealInterval);
    }
    catch(Exception e)
    {
      diaryEntryTable.InjectionToMealInterval = 0;
    }
    diaryEntryTable.DiaryEntryIdLocal = diaryEntry.DiaryEntryIdLocal;
    // The person id comes from preferences, not from the entry.
    diaryEntryTable.PersonId = setting.getInt("personid", 0);
    diaryEntryTable.Commentary = diaryEntry.Commentary;
  }  
  
  public static void CopyTableToEntry(DiaryEntryTable diaryEntryTable, DiaryEntry diaryEntry)
  {
    // Formats the table's norm values into display strings for the current scales; the entry's
    // Measured becomes the table's Calendar object itself, so later changes through either one
    // show in both.
    DecimalFormat dfOne = new DecimalFormat("0.#");
    DecimalFormat dfTwo = new DecimalFormat("0.##");
    DecimalFormat dfNone = new DecimalFormat("0");
    
    // diaryEntryTable: norm; view scale = setting
    diaryEntry.Measured = diaryEntryTable.Measured;
    
    int scaleglucoseid = setting.getInt("scaleglucoseid", 0);
    if (scaleglucoseid == SharedPreferencesHelper.SETTING_GLUCOSESCALE_MDGL)
    {
      // Zero or negative values leave the entry's string as it was, so an entry cleared by Refresh
      // keeps an empty field.
      if (diaryEntryTable.GlucoseMgdl > 0)
      {
        diaryEntry.Glucose = dfNone.format(diaryEntryTable.GlucoseMgdl);
      }
    }
    else if (scaleglucoseid == SharedPreferencesHelper.SETTING_GLUCOSESCALE_MMOLL)
    {
      if (diaryEntryTable.GlucoseMmoll > 0)
      {
        diaryEntry.Glucose = dfOne.format(diaryEntryTable.GlucoseMmoll);
      }
    }
    
    int scalecarbohydrateid = setting.getInt("scalecarbohydrateid", 0);
    if (scalecarbohydrateid == SharedPreferencesHelper.SETTING_CARBOHYDRATESCALE_BU)
    {
      // The value for the active carbohydrate scale is read directly instead of being recomputed
      // from grams.
      if (diaryEntryTable.CarbohydrateGram12 > 0)
      {
        diaryEntry.Carbohydrate = dfOne.format(diaryEntryTable.CarbohydrateGram12);
      }
    }
    else if (scalecarbohydrateid == SharedPreferencesHelper.SETTING_CARBOHYDRATESCALE_CU)
    {
      if (diaryEntryTable.CarbohydrateGram10 > 0)
      {
        diaryEntry.Carbohydrate =  dfOne.format(diaryEntryTable.CarbohydrateGram10);
      }
    }
    else if (scalecarbohydrateid == SharedPreferencesHelper.SETTING_CARBOHYDRATESCALE_GR)
    {
      if (diaryEntryTable.CarbohydrateGram1 > 0)
      {
        // Grams are shown without decimals, while the unit scales show one decimal place.
        diaryEntry.Carbohydrate = dfNone.format(diaryEntryTable.CarbohydrateGram1);
      }
    }
    
    diaryEntry.InsulinPerCarbohydrateNorm = diaryEntryTable.InsulinPerCarbohydrateNorm;
    diaryEntry.ScaleActivityId = diaryEntryTable.ScaleActivityId;
    
    if (diaryEntryTable.InsulinRapid > 0)
    {
      diaryEntry.InsulinRapid = dfOne.format(diaryEntryTable.InsulinRapid);
    }
    // Any nonzero adjustment is shown with its sign, matching the "+" format InsulinCalculation
    // produces.
    if (diaryEntryTable.InsulinRapidAdjustment != 0)
    {
      if (diaryEntryTable.InsulinRapidAdjustment >= 0)
      {
        diaryEntry.InsulinRapidAdjustment = "+" + dfOne.format(diaryEntryTable.InsulinRapidAdjustment);
      }
      else
      {
        diaryEntry.InsulinRapidAdjustment = dfOne.format(diaryEntryTable.InsulinRapidAdjustment);
      }
    }
    if (diaryEntryTable.InsulinBasal > 0)
    {
      diaryEntry.InsulinBasal = dfOne.format(diaryEntryTable.InsulinBasal);
    }
    if (diaryEntryTable.InsulinBasal2 > 0)
    {
      diaryEntry.InsulinBasal2 = dfOne.format(diaryEntryTable.InsulinBasal2);
    }
    if (diaryEntryTable.Tablet > 0)
    {
      diaryEntry.Tablet = dfOne.format(diaryEntryTable.Tablet);
    }
    // An interval of 0 is left blank, and negative intervals are shown as well.
    if (diaryEntryTable.InjectionToMealInterval != 0)
    {
      diaryEntry.InjectionToMealInterval = String.valueOf(diaryEntryTable.InjectionToMealInterval);
    }
    diaryEntry.DiaryEntryIdLocal = diaryEntryTable.DiaryEntryIdLocal;
    diaryEntry.Commentary = diaryEntryTable.Commentary;
  }
  
  /**
   * Copies every differing field from the second table into the database table and returns true if
   * any field changed.
   */
  public static boolean UpdateTableWithTable(DiaryEntryTable diaryEntryTableDatabase, DiaryEntryTable diaryEntryTable)
  {
    // update database entry with the given entry, return true if there is a difference
    
    boolean bDifference = false;
    
    // Measured and the name and commentary fields are object references, and != in Java tests
    // identity, so a distinct but equal object also counts as a difference and is copied.
    if (diaryEntryTableDatabase.Measured != diaryEntryTable.Measured)
    {
      diaryEntryTableDatabase.Measured = diaryEntryTable.Measured;
      bDifference = true;
    }
    if (diaryEntryTableDatabase.GlucoseMgdl != diaryEntryTable.GlucoseMgdl)
    {
      diaryEntryTableDatabase.GlucoseMgdl = diaryEntryTable.GlucoseMgdl;
      bDifference = true;
    }
    if (diaryEntryTableDatabase.GlucoseMmoll != diaryEntryTable.GlucoseMmoll)
    {
      diaryEntryTableDatabase.GlucoseMmoll = diaryEntryTable.GlucoseMmoll;
      bDifference = true;
    }
    if (diaryEntryTableDatabase.CarbohydrateGram1 != diaryEntryTable.CarbohydrateGram1)
    {
      diaryEntryTableDatabase.CarbohydrateGram1 = diaryEntryTable.CarbohydrateGram1;
      bDifference = true;
    }
    if (diaryEntryTableDatabase.CarbohydrateGram10 != diaryEntryTable.CarbohydrateGram10)
    {
      diaryEntryTableDatabase.CarbohydrateGram10 = diaryEntryTable.CarbohydrateGram10;
      bDifference = true;
    }
    if (diaryEntryTableDatabase.CarbohydrateGram12 != diaryEntryTable.CarbohydrateGram12)
    {
      diaryEntryTableDatabase.CarbohydrateGram12 = diaryEntryTable.CarbohydrateGram12;
      bDifference = true;
    }
    if (diaryEntryTableDatabase.ScaleActivityId != diaryEntryTable.ScaleActivityId)
    {
      diaryEntryTableDatabase.ScaleActivityId = diaryEntryTable.ScaleActivityId;
      bDifference = true;
    }
    if (diaryEntryTableDatabase.InsulinPerCarbohydrateNorm != diaryEntryTable.InsulinPerCarbohydrateNorm)
    {
      diaryEntryTableDatabase.InsulinPerCarbohydrateNorm = diaryEntryTable.InsulinPerCarbohydrateNorm;
      bDifference = true;
    }
    if (diaryEntryTableDatabase.InsulinRapid != diaryEntryTable.InsulinRapid)
    {
      diaryEntryTableDatabase.InsulinRapid = diaryEntryTable.InsulinRapid;
      bDifference = true;
    }
    if (diaryEntryTableDatabase.InsulinRapidAdjustment != diaryEntryTable.InsulinRapidAdjustment)
    {
      diaryEntryTableDatabase.InsulinRapidAdjustment = diaryEntryTable.InsulinRapidAdjustment;
      bDifference = true;
    }
    if (diaryEntryTableDatabase.InsulinRapidName != diaryEntryTable.InsulinRapidName)
    {
      diaryEntryTableDatabase.InsulinRapidName = diaryEntryTable.InsulinRapidName;
      bDifference = true;
    }
    if (diaryEntryTableDatabase.InsulinBasal != diaryEntryTable.InsulinBasal)
    {
      diaryEntryTableDatabase.InsulinBasal = diaryEntryTable.InsulinBasal;
      bDifference = true;
    }
    if (diaryEntryTableDatabase.InsulinBasalName != diaryEntryTable.InsulinBasalName)
    {
      diaryEntryTableDatabase.InsulinBasalName = diaryEntryTable.InsulinBasalName;
      bDifference = true;
    }
    if (diaryEntryTableDatabase.InsulinBasal2 != diaryEntryTable.InsulinBasal2)
    {
      diaryEntryTableDatabase.InsulinBasal2 = diaryEntryTable.InsulinBasal2;
      bDifference = true;
    }
    if (diaryEntryTableDatabase.InsulinBasalName2 != diaryEntryTable.InsulinBasalName2)
    {
      diaryEntryTableDatabase.InsulinBasalName2 = diaryEntryTable.InsulinBasalName2;
      bDifference = true;
    }
    if (diaryEntryTableDatabase.Tablet != diaryEntryTable.Tablet)
    {
      diaryEntryTableDatabase.Tablet = diaryEntryTable.Tablet;
      bDifference = true;
    }
    if (diaryEntryTableDatabase.TabletName != diaryEntryTable.TabletName)
    {
      diaryEntryTableDatabase.TabletName = diaryEntryTable.TabletName;
      bDifference = true;
    }
    if (diaryEntryTableDatabase.InjectionToMealInterval != diaryEntryTable.InjectionToMealInterval)
    {
      diaryEntryTableDatabase.InjectionToMealInterval = diaryEntryTable.InjectionToMealInterval;
      bDifference = true;
    }
    if (diaryEntryTableDatabase.Commentary != diaryEntryTable.Commentary)
    {
      diaryEntryTableDatabase.Commentary = diaryEntryTable.Commentary;
      bDifference = true;
    }
    
    // A photo flag is only ever set from 0 to 1 here; an incoming 0 never clears an attached
    // photo.
    if (diaryEntryTableDatabase.PhotoAttached == 0 && diaryEntryTable.PhotoAttached == 1)
    {
      diaryEntryTableDatabase.PhotoAttached = diaryEntryTable.PhotoAttached;
      bDifference = true;
    }
    
    // False means the database record already matched, so nothing was modified.
    return bDifference;
  }
  
 
  
}
