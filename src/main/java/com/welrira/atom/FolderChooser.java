/*
 * Lets the user pick one Outlook folder from a tree. open builds the chooser, then shows it. The
 * constructor turns the folder collection into tree nodes through the recursive addFolders, puts
 * the tree beside Ok and Cancel buttons, and centres the dialog. A double click on a folder or the
 * Ok button runs okayAction, which stores the selected node's folder in chosenFolder and disposes
 * the dialog; Cancel only disposes it. open reads chosenFolder once setVisible returns, so its
 * result depends on which of these closed the dialog.
 */
package com.welrira.atom;

import com.moyosoft.connector.ms.outlook.folder.FoldersCollection;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolder;
import com.welrira.utils.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Modal chooser over the Outlook folder tree; open returns the chosen folder, or null when the
 * chooser is cancelled.
 */
class FolderChooser {

  private EscapeDialog dialog;
  private JTree folderTree;
  /**
   * Stays null unless okayAction finds a selection, so Cancel or closing the window makes open
   * return null.
   */
  private OutlookFolder chosenFolder = null;

  /**
   * Shows the chooser over the folders (and their sub-folders) and waits until it is closed.
   */
  static OutlookFolder open(JFrame owner, FoldersCollection folders) {
    FolderChooser folderChooser = new FolderChooser(owner, folders);
    folderChooser.dialog.setVisible(true);
    return folderChooser.chosenFolder;
  }

  private FolderChooser(JFrame owner, FoldersCollection folders) {

    // The root's label is never shown because the root is hidden below; the top-level folders
    // appear as the first level, with handles to expand them.
    DefaultMutableTreeNode root = new DefaultMutableTreeNode("Outlook");
    addFolders(root, folders);

    folderTree = new JTree(root);
    folderTree.setRootVisible(false);
    folderTree.setShowsRootHandles(true);
    // Single selection, so okayAction's getSelectionPath names exactly one folder.
    folderTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    // A folder without sub-folders still shows as a folder
    DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
    renderer.setLeafIcon(renderer.getClosedIcon());
    folderTree.setCellRenderer(renderer);
    // A double click on a folder chooses it
    folderTree.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // getPathForLocation is null for a click away from any row, so a double click on empty
        // space does not choose the folder selected earlier.
        if (e.getClickCount() == 2 && folderTree.getPathForLocation(e.getX(), e.getY()) != null) okayAction();
      }
    });
    JScrollPane folderPane = new JScrollPane(folderTree);
    folderPane.setPreferredSize(new Dimension(250, 300));

    dialog = new EscapeDialog(owner, "Choose Folder", true);

    JButton okay = new JButton("Ok");
    okay.setMnemonic('O');
    okay.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        okayAction();
      }
    });
    JButton cancel = new JButton("Cancel");
    cancel.setMnemonic('C');
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dialog.dispose();
      }
    });

    JPanel buttonPanel = new JPanel();
    // Two rows and a 5-pixel gap stack Ok above Cancel at equal size; placing this panel at NORTH
    // keeps the buttons at their own height instead of stretching them down the dialog.
    buttonPanel.setLayout(new GridLayout(2, 0, 0, 5));
    buttonPanel.add(okay);
    buttonPanel.add(cancel);
    JPanel buttonsPanel = new JPanel();
    buttonsPanel.setLayout(new BorderLayout());
    buttonsPanel.add(buttonPanel, BorderLayout.NORTH);

    JPanel dialogPanel = new JPanel();
    dialogPanel.setLayout(new BorderLayout(10, 0));
    dialogPanel.add(folderPane, BorderLayout.CENTER);
    dialogPanel.add(buttonsPanel, BorderLayout.EAST);
    dialogPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
    dialog.getContentPane().add(dialogPanel, BorderLayout.CENTER);
    dialog.pack();

    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension dialogSize = dialog.getSize();
    // Centres on the screen: a 300 by 340 dialog on a 1920 by 1080 screen goes to (810, 370).
    dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);

  }

  // Add a tree node for each folder, and below it the folder's own sub-folders
  private void addFolders(DefaultMutableTreeNode parentNode, FoldersCollection folders) {
    for (OutlookFolder folder : folders) {
      DefaultMutableTreeNode node = new FolderNode(folder);
      parentNode.add(node);
      // The recursion follows the folder nesting; a folder with no sub-folders adds its node and
      // the loop below it runs no times.
      addFolders(node, folder.getFolders());
    }
  }

  // Choose the selected folder; without a selection the chooser stays open
  private void okayAction() {
    TreePath path = folderTree.getSelectionPath();
    if (path == null) return;
    // Each node below the root is a FolderNode made in addFolders, whose user object is its
    // OutlookFolder, which is what the cast expects.
    chosenFolder = (OutlookFolder)((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
    dialog.dispose();
  }

  // A tree node showing the folder's name
  class FolderNode extends DefaultMutableTreeNode {
    FolderNode(OutlookFolder folder) {
      super(folder);
    }
    /**
     * JTree's renderer shows each node's toString, so this makes the tree list folder names.
     */
    public String toString() {
      return ((OutlookFolder)getUserObject()).getName();
    }
  }

}
