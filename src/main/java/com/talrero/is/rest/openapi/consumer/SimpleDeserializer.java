/*
 * Parses simple-style parameter text, which is comma-separated with no prefix, back into pipeline
 * values. Document parameters become records, array parameters become typed arrays, and all others
 * become single typed values. Each piece goes through PipelineTemplate.decodeParameters according
 * to decode, and fields declared in the record are converted through ContentMapper. Malformed
 * input is reported to PipelineTemplate.handlerFormatError with the parameter name and the raw
 * value. The document methods cast field to NSRecord, so it must be a record there.
 */
package com.talrero.is.rest.openapi.consumer;

import com.talrero.is.rest.openapi.ContentMapper;
import com.talrero.is.rest.openapi.PipelineTemplate;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.openapi.models.Schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class SimpleDeserializer implements StyleDeserializer {

    public SimpleDeserializer() {
    }

    @Override
    public Optional<Object> deserializeExplodedForDocument(Schema schema, NSField field, Optional<String> value, String name, boolean decode) {
        IData data = IDataFactory.create();
        if (value.isPresent()) {
            // The exploded form 'role=admin,age=5' splits on commas into pairs, each of which
            // needs an '=' and a non-blank key.
            List<String> params = new ArrayList<>(Arrays.asList(value.get().split(",")));
            for (String pair : params) {
                if (pair.indexOf('=') < 0) {
                    PipelineTemplate.handlerFormatError(name,value.get());
                }
                // The split is on every '=', so 'a=b=c' has three parts. Like 'a=', whose trailing
                // empty part String.split drops, it takes the branch for a length other than 2:
                // null for a declared typed field, an empty string otherwise.
                String[] val = pair.split("=");
                if (val[0].trim().isEmpty()) {
                    PipelineTemplate.handlerFormatError(name,value.get());
                }
                NSField childField = ((NSRecord) field).getFieldByName(val[0]);
                // Only child fields whose type code is not 1 go through formatData; other fields
                // and undeclared keys keep the decoded string.
                if (childField != null
                    && childField.getType() != 1) {
                    IDataUtil.put(data.getCursor(), val[0], val.length == 2 ?
                        ContentMapper.formatData(childField, PipelineTemplate.decodeParameters(val[1], decode)): null);
                } else {
                    IDataUtil.put(data.getCursor(), val[0], val.length == 2 ?
                        PipelineTemplate.decodeParameters(val[1], decode) : "");

                }
            }

        }
        return Optional.of(data);
    }

  @Override
  public Optional<Object> deserializeDocumentType(Schema schema, NSField field, Optional<String> value, String name, boolean decode) {
    IData data = IDataFactory.create();
    if (value.isPresent()) {
      List<String> params = new ArrayList<>(Arrays.asList(value.get().split(",")));
      // String.split drops trailing empty strings, so 'a,b,c,' gives three parts; adding ''
      // restores c's empty value and keeps the count even.
      if(value.get().endsWith(","))
        params.add("");
      // The non-exploded form 'role,admin,age,5' alternates keys and values, so the part count
      // must be even.
      if ((params.size() % 2) != 0) {
        PipelineTemplate.handlerFormatError(name,value.get());
      }
      for (int i = 0; i < (params.size() - 1); i+=2) {
        if (params.get(i).trim().isEmpty()) {
            PipelineTemplate.handlerFormatError(name,value.get());
        }
        NSField chieldField = ((NSRecord) field).getFieldByName(params.get(i));
          if (chieldField != null
            && chieldField.getType() != 1) {
            IDataUtil.put(data.getCursor(), params.get(i),
                ContentMapper.formatData(chieldField, PipelineTemplate.decodeParameters(params.get(i+1), decode)));
          } else {
            IDataUtil.put(data.getCursor(), params.get(i),
                PipelineTemplate.decodeParameters(params.get(i+1), decode));
        }
      }
    } else {
      // With no value, each child field that has a default gets it, decoded by the one-argument
      // decodeParameters; fields without a default are left out.
      NSField[] chieldFields = ((NSRecord) field).getFields();
      for ( NSField fld : chieldFields) {
          Optional<Object> defValue = ContentMapper.getDefaultValueIfEmpty(null, fld);
          if (defValue.isPresent()) {
            IDataUtil.put(data.getCursor(), fld.getName(), PipelineTemplate.decodeParameters(defValue));
          }
      }
    }
    return Optional.of(data);
  }

    @Override
    public Optional<Object> deserializeArrayType(Schema schema, NSField field, Optional<String> value, String name, boolean decode) {
        // '3,4,5' splits into three strings, each of which is decoded, and the whole array is then
        // converted by formatDataArr for the field. An absent value gives an empty result.
        Optional<String[]> values = value.filter(String.class::isInstance)
                .map(String.class::cast)
                .map(val -> val.split(","));
        return values.map(val -> ContentMapper.formatDataArr(field, Arrays.stream(val).map(e->PipelineTemplate.decodeParameters(e, decode)).toArray(String[]::new)));
    }

    @Override
    public Optional<Object> deserializeExplodedForArray(Schema schema, NSField field, Optional<String> value, String name, boolean decode) {
        // In simple style, exploded and non-exploded arrays share the same comma form.
        return deserializeArrayType(schema, field, value, name, decode);
    }

    @Override
    public Optional<Object> deserializeSimpleObject(Schema schema, NSField field, Optional<String> value, String name, boolean decode) {

        // The whole string is decoded and then converted to the field's type; an absent value
        // gives an empty result.
        return value.map(val -> ContentMapper.formatData(field, PipelineTemplate.decodeParameters(val, decode)));

    }
}
