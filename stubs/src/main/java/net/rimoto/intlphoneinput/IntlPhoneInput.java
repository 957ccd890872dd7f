// Stand-in for net.rimoto.intlphoneinput.IntlPhoneInput (not served): a small phone field made of a
// country code box and a number box; libphonenumber parses and validates what they hold.
package net.rimoto.intlphoneinput;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class IntlPhoneInput extends LinearLayout {

    /** Told whenever the number turns valid or invalid. */
    public interface IntlPhoneInputListener {
        void done(View view, boolean isValid);
    }

    private static final String FALLBACK_REGION = "FR";

    private final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    private final EditText codeText;
    private final EditText numberText;
    private String region;
    private IntlPhoneInputListener listener;
    private boolean lastValid;

    public IntlPhoneInput(Context context) {
        this(context, null);
    }

    public IntlPhoneInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Unlike the library widget, which picks the country from a spinner list, this one shows
        // the dialing code in an editable box, and parse() joins whatever that box holds to the
        // national number.
        codeText = new EditText(context);
        codeText.setInputType(InputType.TYPE_CLASS_PHONE);
        numberText = new EditText(context);
        numberText.setInputType(InputType.TYPE_CLASS_PHONE);
        addView(codeText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(numberText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        String country = Locale.getDefault().getCountry();
        setRegion(phoneUtil.getCountryCodeForRegion(country) != 0 ? country : FALLBACK_REGION);
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean valid = isValid();
                if (valid != lastValid) {
                    lastValid = valid;
                    if (listener != null) {
                        listener.done(IntlPhoneInput.this, valid);
                    }
                }
            }
        };
        codeText.addTextChangedListener(watcher);
        numberText.addTextChangedListener(watcher);
    }

    private void setRegion(String iso) {
        region = iso;
        codeText.setText("+" + phoneUtil.getCountryCodeForRegion(iso));
    }

    /** Null when the boxes hold no number that can be parsed. */
    private Phonenumber.PhoneNumber parse() {
        String number = numberText.getText().toString().trim();
        if (number.isEmpty()) {
            return null;
        }
        try {
            if (number.startsWith("+") || number.startsWith("00")) {
                return phoneUtil.parse(number.replaceFirst("^00", "+"), region);
            }
            return phoneUtil.parse(codeText.getText().toString().trim() + number, region);
        } catch (NumberParseException e) {
            return null;
        }
    }

    /** The number in E.164 form, e.g. "+33612345678", or "" (callers strip and test it). */
    public String getNumber() {
        Phonenumber.PhoneNumber number = parse();
        return number == null ? "" : phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    public boolean isValid() {
        Phonenumber.PhoneNumber number = parse();
        return number != null && phoneUtil.isValidNumber(number);
    }

    /** Sets the country the boxes start from while they hold no number; an unknown code is ignored. */
    public void setEmptyDefault(String iso) {
        if (iso != null && phoneUtil.getCountryCodeForRegion(iso.toUpperCase(Locale.ROOT)) != 0) {
            setRegion(iso.toUpperCase(Locale.ROOT));
        }
    }

    /** Splits a number ("+33...", "0033..." or national) into its country code and national part. */
    public void setNumber(String number) {
        try {
            Phonenumber.PhoneNumber parsed = phoneUtil.parse(number.replaceFirst("^00", "+"), region);
            String iso = phoneUtil.getRegionCodeForNumber(parsed);
            if (iso != null && phoneUtil.getCountryCodeForRegion(iso) != 0) {
                region = iso;
            }
            codeText.setText("+" + parsed.getCountryCode());
            numberText.setText(phoneUtil.getNationalSignificantNumber(parsed));
        } catch (NumberParseException e) {
            numberText.setText(number);
        }
    }

    public void setOnValidityChange(IntlPhoneInputListener listener) {
        this.listener = listener;
    }
}
