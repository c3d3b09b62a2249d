// Stand-in for the SectionedRecyclerViewAdapter library, written for this app.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Map<String, Section> sections = new LinkedHashMap<>();

    public String addSection(Section section) {
        String tag = UUID.randomUUID().toString();
        addSection(tag, section);
        return tag;
    }

    public void addSection(String tag, Section section) {
        sections.put(tag, section);
    }

    public Section getSection(String tag) {
        return sections.get(tag);
    }

    public void removeAllSections() {
        sections.clear();
    }

    // 0 for a section header, 2 for a section item.
    public int getSectionItemViewType(int position) {
        return locate(position)[1] < 0 ? 0 : 2;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections.values()) {
            count += 1 + section.getContentItemsTotal();
        }
        return count;
    }

    // Section index * 2, plus 1 for an item.
    @Override
    public int getItemViewType(int position) {
        int[] where = locate(position);
        return where[0] * 2 + (where[1] < 0 ? 0 : 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Section section = section(viewType / 2);
        boolean header = viewType % 2 == 0;
        View view = LayoutInflater.from(parent.getContext()).inflate(
                header ? section.headerResourceId : section.itemResourceId, parent, false);
        return header ? section.getHeaderViewHolder(view) : section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] where = locate(position);
        if (where[1] < 0) {
            section(where[0]).onBindHeaderViewHolder(holder);
        } else {
            section(where[0]).onBindItemViewHolder(holder, where[1]);
        }
    }

    private Section section(int index) {
        return new ArrayList<>(sections.values()).get(index);
    }

    // {section index, item index within the section or -1 for its header}.
    private int[] locate(int position) {
        int index = 0;
        for (Section section : sections.values()) {
            // Each section here always counts one header row plus all its items; the library skips
            // hidden sections and sections without a header, which this stub never does.
            int size = 1 + section.getContentItemsTotal();
            if (position < size) {
                return new int[]{index, position - 1};
            }
            position -= size;
            index++;
        }
        throw new IndexOutOfBoundsException();
    }
}
