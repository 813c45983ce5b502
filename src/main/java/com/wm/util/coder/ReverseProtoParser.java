/*
 * Regenerates .proto text from a FileDescriptorSet by writing each file's syntax, package,
 * imports, enums and messages, recursing into nested types with two more spaces of indentation per
 * level. All files are written one after another into the same stream with no separator, so a set
 * of several files gives several syntax lines. The output goes through a UTF-8 writer that is
 * flushed at the end but never closed.
 */
package com.wm.util.coder;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.EnumDescriptorProto;
import com.google.protobuf.DescriptorProtos.EnumValueDescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes the .proto source of a protocol buffer descriptor set: its files' packages, messages,
 * nested messages, enums and fields.
 */
public class ReverseProtoParser {

    private final OutputStream out;

    public ReverseProtoParser(OutputStream out) {
        this.out = out;
    }

    public void reverseProto(FileDescriptorSet set) throws IOException {
        PrintWriter w = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        for (FileDescriptorProto file : set.getFileList()) {
            // An empty syntax in a descriptor means proto2, so it is written out explicitly.
            w.println("syntax = \"" + (file.getSyntax().isEmpty() ? "proto2" : file.getSyntax()) + "\";");
            if (file.hasPackage()) {
                w.println("package " + file.getPackage() + ";");
            }
            for (String dep : file.getDependencyList()) {
                w.println("import \"" + dep + "\";");
            }
            for (EnumDescriptorProto e : file.getEnumTypeList()) {
                writeEnum(w, e, "");
            }
            for (DescriptorProto m : file.getMessageTypeList()) {
                // The proto3 flag is passed down so fields get no label unless they are repeated.
                writeMessage(w, m, "", "proto3".equals(file.getSyntax()));
            }
        }
        w.flush();
    }

    private static void writeMessage(PrintWriter w, DescriptorProto m, String indent, boolean proto3) {
        w.println(indent + "message " + m.getName() + " {");
        for (EnumDescriptorProto e : m.getEnumTypeList()) {
            writeEnum(w, e, indent + "  ");
        }
        for (DescriptorProto n : m.getNestedTypeList()) {
            writeMessage(w, n, indent + "  ", proto3);
        }
        for (FieldDescriptorProto f : m.getFieldList()) {
            // A proto2 optional int32 field gives "optional int32 x = 1;", while in proto3 the
            // same field gives "int32 x = 1;"; map fields appear as repeated fields of their entry
            // message, as the descriptor stores them.
            String label = f.getLabel() == FieldDescriptorProto.Label.LABEL_REPEATED ? "repeated "
                    : proto3 ? "" : f.getLabel() == FieldDescriptorProto.Label.LABEL_REQUIRED ? "required " : "optional ";
            w.println(indent + "  " + label + type(f) + " " + f.getName() + " = " + f.getNumber() + ";");
        }
        w.println(indent + "}");
    }

    private static void writeEnum(PrintWriter w, EnumDescriptorProto e, String indent) {
        w.println(indent + "enum " + e.getName() + " {");
        for (EnumValueDescriptorProto v : e.getValueList()) {
            w.println(indent + "  " + v.getName() + " = " + v.getNumber() + ";");
        }
        w.println(indent + "}");
    }

    private static String type(FieldDescriptorProto f) {
        // Message and enum fields name their type; a leading dot marks a fully qualified name and
        // is removed, so ".pkg.Msg" becomes "pkg.Msg".
        if (f.hasTypeName()) {
            String t = f.getTypeName();
            return t.startsWith(".") ? t.substring(1) : t;
        }
        // Scalar types come from the enum name, so TYPE_INT64 becomes "int64".
        return f.getType().name().substring("TYPE_".length()).toLowerCase();
    }
}
