/*
 * Stand-in for the SectionedRecyclerViewAdapter library, written for this app.
 * Lays out each section as its header row then its item rows, in the order the sections were
 * added. The RecyclerView view type of a row is sectionIndex * 2 (header) or
 * sectionIndex * 2 + 1 (item); getSectionItemViewType answers 0 for a header and 2 for an item.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int SECTION_HEADER = 0;
    private static final int SECTION_ITEM = 2;

    private final Map<String, Section> sections = new LinkedHashMap<>();
    private final List<Section> order = new ArrayList<>();
    private int nextKey;

    /** Adds a section under a generated tag, which is returned. */
    public String addSection(Section section) {
        String tag;
        do {
            tag = "section_" + (nextKey++);
        } while (sections.containsKey(tag));
        addSection(tag, section);
        return tag;
    }

    /** Adds a section under the tag; a section already under that tag is replaced in place. */
    public void addSection(String tag, Section section) {
        Section old = sections.put(tag, section);
        if (old != null) {
            order.set(order.indexOf(old), section);
        } else {
            order.add(section);
        }
    }

    /** The section added under the tag, or null. */
    public Section getSection(String tag) {
        return sections.get(tag);
    }

    public void removeAllSections() {
        sections.clear();
        order.clear();
    }

    /** 0 when the row at position is a section header, 2 when it is a section item. */
    public int getSectionItemViewType(int position) {
        return locate(position)[1] < 0 ? SECTION_HEADER : SECTION_ITEM;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section s : order) {
            count += 1 + s.getContentItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int[] where = locate(position);
        return where[0] * 2 + (where[1] < 0 ? 0 : 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Section section = order.get(viewType / 2);
        boolean header = viewType % 2 == 0;
        View view = LayoutInflater.from(parent.getContext()).inflate(
                header ? section.headerResourceId : section.itemResourceId, parent, false);
        return header ? section.getHeaderViewHolder(view) : section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] where = locate(position);
        Section section = order.get(where[0]);
        if (where[1] < 0) {
            section.onBindHeaderViewHolder(holder);
        } else {
            section.onBindItemViewHolder(holder, where[1]);
        }
    }

    /** {section index, item index within the section or -1 for its header}. */
    private int[] locate(int position) {
        int start = 0;
        for (int i = 0; i < order.size(); i++) {
            int size = 1 + order.get(i).getContentItemsTotal();
            if (position >= start && position < start + size) {
                return new int[]{i, position - start - 1};
            }
            start += size;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position + ", item count " + start);
    }
}
